/*
 * Each public call makes one blocking HTTP POST. It builds a JSON body with session, obj, merge,
 * put or toJson and hands it to post. It then reads the reply through code and, where data comes
 * back, through fill and device. Replies map onto the entity classes by copying same-named JSON
 * keys into their public String, int and boolean fields. The only shared state is the service
 * address from setURL, which post reads once per request, so until it is set every call sees code
 * -1. addDevice also updates UserInfoHelper's device map, and getDeviceUpgradeVersion reads its
 * session from there.
 */
package com.mm.android.hsy.webservice;

import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.LoginInfo;
import com.mm.android.hsy.webservice.entity.LoginResult;
import com.mm.android.hsy.webservice.entity.PushBean;
import com.mm.android.hsy.webservice.entity.RegisterData;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.webservice.entity.SystemMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the cloud service. Each call posts a JSON object to http://<URL>/<call> and reads a
 * JSON object holding "code" (1 = success, service codes as in MsgHelper) and the call's data.
 * An unreachable or late service gives -1 (or null / an empty result where a list is asked for).
 */
public class WebServiceHelper {
    /**
     * Applied separately to connecting and to each read, in milliseconds, so a slow reply arriving
     * in pieces can take longer than this in total before the call gives -1.
     */
    private static final int TIMEOUT = 10000;
    private static final WebServiceHelper INSTANCE = new WebServiceHelper();
    /**
     * Volatile so a host set on one thread is seen by requests made on others.
     */
    private static volatile String sURL;

    private WebServiceHelper() {
    }

    public static WebServiceHelper getInstance() {
        return INSTANCE;
    }

    /** host[:port] of the service. */
    public static void setURL(String hostPort) {
        sURL = hostPort;
    }

    public LoginResult login(String userName, String password, String phoneId) {
        // toJson sends these fields under their own names, so the body keys are userName, password
        // and phoneId.
        LoginInfo info = new LoginInfo();
        info.userName = userName;
        info.password = password;
        info.phoneId = phoneId;
        JSONObject r = post("login", toJson(info));
        LoginResult result = new LoginResult();
        if (r != null) {
            // Only keys present in the reply overwrite fields, so absent ones keep their defaults,
            // e.g. subscribe stays "" unless the reply sends it.
            fill(result, r);
        }
        // Set after fill so the reply's code always wins over any errorCode key fill copied; with
        // no reply the other fields stay at their defaults and errorCode is -1.
        result.errorCode = code(r);
        return result;
    }

    public int registerPhone(String session, PushBean bean) {
        JSONObject body = session(session);
        try {
            // The bean's text must parse as a JSON object; when it does not, nothing is sent and
            // 1010 is returned.
            body.put("push", new JSONObject(bean.toString()));
        } catch (JSONException e) {
            return 1010;
        }
        return code(post("registerPhone", body));
    }

    /** 1005 when the name is taken, 1 when free. */
    public int isAccountExists(String userName) {
        return code(post("isAccountExists", obj("userName", userName)));
    }

    /** 1001 when the phone belongs to an account, 1006 when it does not. */
    public int isPhoneNumberExists(String phone) {
        return code(post("isPhoneNumberExists", obj("phoneNumber", phone)));
    }

    public int getRegisterAuthCode(String phone) {
        return code(post("getRegisterAuthCode", obj("phoneNumber", phone)));
    }

    public int register(RegisterData data) {
        return code(post("register", toJson(data)));
    }

    public int getAccountAuthCode(String phone) {
        return code(post("getAccountAuthCode", obj("phoneNumber", phone)));
    }

    public int validateAuthCode(String phone, String authCode) {
        JSONObject body = obj("phoneNumber", phone);
        put(body, "authCode", authCode);
        return code(post("validateAuthCode", body));
    }

    public int resetPassword(String phone, String authCode, String newPassword) {
        JSONObject body = obj("phoneNumber", phone);
        put(body, "authCode", authCode);
        put(body, "password", newPassword);
        return code(post("resetPassword", body));
    }

    /** The user's devices (own, shared and authorized to them) keyed by device code; null on failure. */
    public Map<String, DeviceInfo> getDeviceList(String session) {
        JSONObject r = post("getDeviceList", session(session));
        // Any code but 1, including -1 for no reply and 0 for a bad reply, gives null rather than
        // an empty map.
        if (code(r) != 1) {
            return null;
        }
        // Keeps the reply's order; a repeated device code replaces the earlier DeviceInfo but
        // keeps the first one's position.
        Map<String, DeviceInfo> map = new LinkedHashMap<String, DeviceInfo>();
        JSONArray arr = r.optJSONArray("devices");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            DeviceInfo d = device(arr.optJSONObject(i));
            map.put(d.deviceCode, d);
        }
        return map;
    }

    /** On success the new device goes into UserInfoHelper's map under its code. */
    public int addDevice(String session, String serial) {
        JSONObject body = session(session);
        put(body, "deviceCode", serial);
        JSONObject r = post("addDevice", body);
        int code = code(r);
        // Code 1 proves r is non-null. A success without a device object still returns 1 but
        // leaves UserInfoHelper unchanged.
        if (code == 1 && r.optJSONObject("device") != null) {
            DeviceInfo d = device(r.optJSONObject("device"));
            UserInfoHelper.getInstance().addDevice(d.deviceCode, d);
        }
        return code;
    }

    /** 1016 owned by another account, 1017 already the caller's, 1014 owned by nobody, 1013 unknown. */
    public int checkDeviceAddOrNot(String session, String serial) {
        JSONObject body = session(session);
        put(body, "deviceCode", serial);
        return code(post("checkDeviceAddOrNot", body));
    }

    public int delDevice(String session, String deviceCode) {
        JSONObject body = session(session);
        put(body, "deviceCode", deviceCode);
        return code(post("delDevice", body));
    }

    /** json: {"deviceCode": ...}, a device authorized to the caller. */
    public int delAuthorizedDevices(String session, String json) {
        // merge adds the session to the caller's JSON. When the text is not a JSON object, merge
        // gives null, post fails building the request and the call returns -1.
        return code(post("delAuthorizedDevices", merge(json, session)));
    }

    public int modifyDeviceName(String session, String deviceCode, String name) {
        JSONObject body = session(session);
        put(body, "deviceCode", deviceCode);
        put(body, "name", name);
        return code(post("modifyDeviceName", body));
    }

    public int modifyChannelName(String session, ChannelInfo channel) {
        // Every String, int and boolean public field of the channel is sent, and session is then
        // added to the same object.
        JSONObject body = toJson(channel);
        put(body, "session", session);
        return code(post("modifyChannelName", body));
    }

    /** Firmware URLs paired by index with the codes asked for; null on failure. */
    public List<String> getDeviceUpgradeVersion(List<String> deviceCodes) {
        // The session is whatever UserInfoHelper holds at the time of the call, not a parameter.
        JSONObject body = session(UserInfoHelper.getInstance().mSession);
        put(body, "deviceCodes", new JSONArray(deviceCodes));
        JSONObject r = post("getDeviceUpgradeVersion", body);
        if (code(r) != 1) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        JSONArray arr = r.optJSONArray("urls");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            list.add(arr.optString(i));
        }
        return list;
    }

    /** json: {"deviceCode": ..., "chnSeq": ...}. The users the device is shared or authorized to; empty on failure. */
    public List<SharedUserInfo> getShareInfos(String session, String json) {
        List<SharedUserInfo> list = new ArrayList<SharedUserInfo>();
        JSONObject r = post("getShareInfos", merge(json, session));
        // Unlike the other list calls this one never returns null: no reply, a failure code or bad
        // json text all give an empty list.
        JSONArray arr = code(r) == 1 ? r.optJSONArray("shareInfos") : null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            SharedUserInfo info = new SharedUserInfo();
            fill(info, arr.optJSONObject(i));
            list.add(info);
        }
        return list;
    }

    /** json: {"shareInfos":[{"acceptShareUserId":..., "shareFunction":..., "operateFlag":1 add / 0 remove}]}. */
    public int setShareInfos(String session, String json, String deviceCode, String chnSeq) {
        JSONObject body = merge(json, session);
        // merge gives null when json is not a JSON object, and then no request is made.
        if (body == null) {
            return 1010;
        }
        // Added after merge, so these override any deviceCode or chnSeq already in json.
        put(body, "deviceCode", deviceCode);
        put(body, "chnSeq", chnSeq);
        return code(post("setShareInfos", body));
    }

    /** Alarms newest first: id "-1" the newest, else from that id down; count at most. Null on failure. */
    public List<AlarmMessage> getAlarmMsgByRange(String session, String id, int count) {
        JSONObject body = session(session);
        put(body, "id", id);
        // count goes as a JSON number while id goes as text.
        put(body, "count", count);
        JSONObject r = post("getAlarmMsgByRange", body);
        if (code(r) != 1) {
            return null;
        }
        List<AlarmMessage> list = new ArrayList<AlarmMessage>();
        JSONArray arr = r.optJSONArray("alarms");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            AlarmMessage m = new AlarmMessage();
            fill(m, arr.optJSONObject(i));
            list.add(m);
        }
        return list;
    }

    /** id "-1" marks all of the user's alarms. */
    public int markAlarmMsg(String session, String id, int isRead) {
        JSONObject body = session(session);
        put(body, "id", id);
        put(body, "isRead", isRead);
        return code(post("markAlarmMsg", body));
    }

    /** id "-1" deletes all of the user's alarms. */
    public int deleteAlarmMsg(String session, String id) {
        JSONObject body = session(session);
        put(body, "id", id);
        return code(post("deleteAlarmMsg", body));
    }

    /** System messages with an id above the given one, oldest first; null on failure. */
    public List<SystemMessage> getSystemMsg(String session, String id) {
        JSONObject body = session(session);
        put(body, "id", id);
        JSONObject r = post("getSystemMsg", body);
        if (code(r) != 1) {
            return null;
        }
        List<SystemMessage> list = new ArrayList<SystemMessage>();
        JSONArray arr = r.optJSONArray("messages");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            SystemMessage m = new SystemMessage();
            fill(m, arr.optJSONObject(i));
            list.add(m);
        }
        return list;
    }

    /**
     * fill skips array fields, so channelList is built here by hand. It is never null: a missing
     * key gives length 0.
     */
    private static DeviceInfo device(JSONObject o) {
        DeviceInfo d = new DeviceInfo();
        fill(d, o);
        JSONArray arr = o.optJSONArray("channelList");
        int n = arr == null ? 0 : arr.length();
        d.channelList = new ChannelInfo[n];
        for (int i = 0; i < n; i++) {
            d.channelList[i] = new ChannelInfo();
            // A non-object entry gives a ChannelInfo left at its defaults, because fill ignores a
            // null object.
            fill(d.channelList[i], arr.optJSONObject(i));
        }
        return d;
    }

    private static int code(JSONObject r) {
        // -1 means no reply at all. 0 covers both a reply without a "code" key and post's marker
        // for a non-200 status or an unparsable body.
        return r == null ? -1 : r.optInt("code", 0);
    }

    private static JSONObject post(String call, JSONObject body) {
        // Read once so that one request uses one address even if setURL runs meanwhile. Unset or
        // empty means no request and a -1 result.
        String url = sURL;
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + url + "/" + call).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            // The body is encoded in UTF-8 as the header declares. Closing the stream ends the
            // body before the status is read.
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Any non-200 status, e.g. 500, is reported as code 0, which callers can tell apart
            // from the -1 of a network failure.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return codeObject(0);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read blocks until data arrives and returns -1 at end of stream, which ends the loop.
            // The whole reply is held in memory.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // Text that is not a JSON object goes to the JSONException branch below and becomes
            // code 0.
            return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        } catch (JSONException e) {
            return codeObject(0);
        } catch (Exception e) {
            // Connect, timeout and I/O failures, and a null body, give null and so code -1.
            return null;
        } finally {
            if (c != null) {
                // Runs on every path, including the returns inside the try.
                c.disconnect();
            }
        }
    }

    /**
     * Lets a non-200 or malformed reply pass through code() like a real reply carrying code 0.
     */
    private static JSONObject codeObject(int code) {
        JSONObject o = new JSONObject();
        put(o, "code", code);
        return o;
    }

    private static JSONObject session(String session) {
        return obj("session", session);
    }

    private static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject();
        put(o, key, value);
        return o;
    }

    private static JSONObject merge(String json, String session) {
        try {
            // A null or empty json gives an object holding only session; the session set next
            // replaces any session already in json.
            JSONObject o = json == null || json.length() == 0 ? new JSONObject() : new JSONObject(json);
            put(o, "session", session);
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Turns org.json's checked exception, thrown for a null key or a non-finite number, into an
     * unchecked one so bodies can be built inline.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The entity's public instance fields of type String, int and boolean. */
    private static JSONObject toJson(Object entity) {
        JSONObject o = new JSONObject();
        // getFields includes inherited public fields. A null String value makes put remove the
        // key, so unset strings are left out of the body rather than sent.
        for (Field f : entity.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !simple(f.getType())) {
                continue;
            }
            try {
                put(o, f.getName(), f.get(entity));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return o;
    }

    /** Sets each public field of type String, int or boolean that the object names. */
    private static void fill(Object entity, JSONObject o) {
        if (o == null) {
            return;
        }
        // Inherited public fields count too, e.g. LoginResult's errorCode from HstResultBase.
        for (Field f : entity.getClass().getFields()) {
            String key = f.getName();
            Class<?> t = f.getType();
            if (Modifier.isStatic(f.getModifiers()) || !o.has(key) || !simple(t)) {
                continue;
            }
            try {
                if (t == String.class) {
                    // A JSON null gives a Java null instead of the text "null".
                    f.set(entity, o.isNull(key) ? null : o.optString(key));
                } else if (t == int.class) {
                    // optInt coerces numbers and numeric strings, e.g. 2.9 gives 2 and "3" gives
                    // 3; anything else gives 0.
                    f.setInt(entity, o.optInt(key));
                } else {
                    // optBoolean accepts true or false, or those words as strings in any case;
                    // anything else gives false.
                    f.setBoolean(entity, o.optBoolean(key));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean simple(Class<?> t) {
        // Only these three types are copied in either direction; arrays such as channelList are
        // handled by hand in device().
        return t == String.class || t == int.class || t == boolean.class;
    }
}
