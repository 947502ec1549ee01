// Stand-in for the camera vendor's platform SDK: an in-process camera per device id (Wi-Fi, arming, scene, firmware, recordings, playback, live view, talk).
package com.dh.mm.android.avplatformsdk;

import com.dh.mm.android.avplatformsdk.params.*;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.ProtocolDefine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Keeps each device's state in static in-process maps, created the first time a non-empty device
 * id is used, so any such id answers, and no serverAddr or serverPort argument is ever read. Live
 * view and playback run on a daemon thread per handle. That thread reports a fixed 1280x720 size
 * and passes the same 4096 zero bytes each tick, not media from a camera.
 */
public class AVPlatformSDK {
    /** Real milliseconds between two played seconds. */
    public static volatile long playTickMillis = 1000;
    /** Percent a firmware phase advances per GetUpgradeDeviceProcess call. */
    public static volatile int upgradeStep = 50;

    public static final int RECORD_MOTION = 2, RECORD_ALARM = 3;
    /** startTalk error codes: talk already open on the device, device without talk. */
    public static final int TALK_FAILED = -8, TALK_NOT_SUPPORT = -9;
    private static final int CLIP = 600; // each hour: motion clip [:00,:10), alarm clip [:10,:20)

    /**
     * The Wi-Fi scan always returns these four fixed networks, whatever is around the device, and
     * the passwords are checked against this table.
     */
    private static final String[][] NETS = { // SSID, BSSID, Auth, password, Intensity
            {"HomeNet", "00:1a:2b:3c:4d:01", "WPA2-PSK", "home1234", "5"},
            {"Office-5G", "00:1a:2b:3c:4d:02", "WPA2-PSK", "office5678", "3"},
            {"CoffeeShop", "00:1a:2b:3c:4d:03", "OPEN", "", "2"},
            {"Guest", "00:1a:2b:3c:4d:04", "OPEN", "", "0"}};

    private static class Device {
        boolean wifiOn = true;
        String connected = "HomeNet";
        final Map<Integer, Boolean> armed = new HashMap<Integer, Boolean>();
        String scene = "{\"sections\":[]}";
        String version, target;
        int step;
    }

    private static final Map<String, Device> devices = new HashMap<String, Device>();
    private static final Map<AVPHandle, Player> players = new ConcurrentHashMap<AVPHandle, Player>();
    private static Set<String> talkDevices;
    private static final Map<String, AVPHandle> talks = new HashMap<String, AVPHandle>();

    private static Device dev(String id) {
        if (id == null || id.isEmpty()) return null;
        Device d = devices.get(id);
        if (d == null) devices.put(id, d = new Device());
        return d;
    }

    public static boolean startup(String packageName) { return true; }

    public static void cleanup() {
        for (AVPHandle h : new ArrayList<AVPHandle>(players.keySet())) closePlayBack(h);
    }

    /**
     * Accepts any non-empty username and ignores the password, where a platform login checks the
     * credentials.
     */
    public static boolean login(AVP_IN_Login in, AVP_OUT_Login out) {
        return in != null && in.username != null && !in.username.isEmpty();
    }

    public static boolean logout(boolean force) { return true; }

    // ---- Wi-Fi ----
    public static synchronized boolean getWifiInfo(AVP_IN_GetWifiInfo in, AVP_OUT_GetWifiInfo out) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null) return false;
        try {
            JSONArray list = new JSONArray();
            if (d.wifiOn) for (String[] n : NETS) {
                list.put(new JSONObject().put("SSID", n[0]).put("BSSID", n[1]).put("Auth", n[2])
                        .put("LinkStatus", n[0].equals(d.connected) ? "2" : "0").put("Intensity", n[4]));
            }
            out.jsonContent = new JSONObject().put("Enable", d.wifiOn).put("WLan", list).toString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean openWifi(AVP_IN_ControlWifi in, AVP_OUT_ControlWifi out) { return setWifi(in, true); }

    public static synchronized boolean closeWifi(AVP_IN_ControlWifi in, AVP_OUT_ControlWifi out) { return setWifi(in, false); }

    private static boolean setWifi(AVP_IN_ControlWifi in, boolean on) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null) return false;
        d.wifiOn = on;
        return true;
    }

    /** Locked networks need their password (HomeNet: home1234, Office-5G: office5678); open ones need none. */
    public static synchronized boolean connectWifi(AVP_IN_ConnectWifi in, AVP_OUT_ConnectWifi out) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null || !d.wifiOn || in.SSID == null) return false;
        for (String[] n : NETS) {
            if (!n[0].equals(in.SSID) || (in.BSSID != null && !in.BSSID.isEmpty() && !n[1].equalsIgnoreCase(in.BSSID))) continue;
            if (!"OPEN".equals(n[2]) && !n[3].equals(in.password)) return false;
            d.connected = n[0];
            return true;
        }
        return false;
    }

    // ---- arming ----
    public static synchronized boolean openDefender(AVP_IN_Defender in, AVP_OUT_Defender out) { return arm(in, true); }

    public static synchronized boolean closeDefender(AVP_IN_Defender in, AVP_OUT_Defender out) { return arm(in, false); }

    /**
     * Arming happens only in the device map here; no camera is contacted, and defenderType is
     * never read.
     */
    private static boolean arm(AVP_IN_Defender in, boolean on) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null) return false;
        if (in.channel < 0) d.armed.clear();
        d.armed.put(in.channel < 0 ? -1 : in.channel, on);
        return true;
    }

    /** Arming flag of a channel (or of the whole device for channel -1). */
    public static synchronized boolean isDefenderOn(String deviceID, int channel) {
        Device d = dev(deviceID);
        if (d == null) return false;
        Boolean b = d.armed.get(channel < 0 ? -1 : channel);
        if (b == null) b = d.armed.get(-1);
        return b != null && b;
    }

    // ---- scene schedule ----
    public static synchronized String getDeviceScene(String serverAddr, int serverPort, String deviceID) {
        Device d = dev(deviceID);
        return d == null ? null : d.scene;
    }

    public static synchronized boolean setDeviceScene(String serverAddr, int serverPort, String deviceID, String json) {
        Device d = dev(deviceID);
        if (d == null || json == null) return false;
        d.scene = json;
        return true;
    }

    // ---- firmware ----
    public static synchronized boolean UpdateDevice(AVP_IN_UpdateDevice in, AVP_OUT_UpdateDevice out) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null || in.updateURL == null) return false;
        // The new version is only taken from the file name at the end of updateURL; nothing is
        // downloaded from that address.
        String v = in.updateURL.substring(in.updateURL.lastIndexOf('/') + 1);
        if (v.endsWith(".bin")) v = v.substring(0, v.length() - 4);
        if (v.isEmpty()) return false;
        d.target = v;
        d.step = 0;
        return true;
    }

    /** state 1 = downloading, 2 = upgrading; state 2 with progress 100 = done, version = the new one. */
    public static synchronized boolean GetUpgradeDeviceProcess(AVP_IN_UpdateDeviceProgress in, AVP_OUT_UpdateDeviceProgress out) {
        Device d = in == null ? null : dev(in.deviceID);
        if (d == null || d.target == null) return false;
        // Progress moves only when this method is polled, not with time.
        int per = Math.max(1, Math.min(100, upgradeStep)), n = (100 + per - 1) / per;
        d.step = Math.min(d.step + 1, 2 * n);
        out.state = d.step <= n ? 1 : 2;
        out.progress = Math.min(100, (d.step <= n ? d.step : d.step - n) * per);
        if (d.step == 2 * n) d.version = d.target;
        out.version = d.version;
        return true;
    }

    // ---- recordings ----
    /** Every channel records the first 20 minutes of each local hour: [:00,:10) motion (2), [:10,:20) alarm (3). */
    public static boolean getRecordList(AVP_IN_QueryRecord in, AVP_OUT_QueryRecord out) {
        out.recordInfos = new ArrayList<RecordFileInfo>();
        if (in == null || in.deviceID == null || in.deviceID.isEmpty() || in.startTime == null || in.endTime == null
                || in.channelID < 0) {
            out.errorCode = -1;
            return false;
        }
        long s = ProtocolDefine.getSeconds(in.startTime);
        long e = Math.min(ProtocolDefine.getSeconds(in.endTime), System.currentTimeMillis() / 1000L);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(s * 1000L);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (long h = c.getTimeInMillis() / 1000L; h < e && out.recordInfos.size() < 5000; c.add(Calendar.HOUR_OF_DAY, 1), h = c.getTimeInMillis() / 1000L) {
            for (int k = 0; k < 2; k++) {
                int type = k == 0 ? RECORD_MOTION : RECORD_ALARM;
                if ((in.recordType == RECORD_MOTION || in.recordType == RECORD_ALARM) && in.recordType != type) continue;
                long a = Math.max(s, h + k * CLIP), b = Math.min(e, h + (k + 1) * CLIP);
                if (b <= a) continue;
                RecordFileInfo r = new RecordFileInfo();
                r.startTimeSeconds = a;
                r.endTimeSeconds = b;
                r.startTime = ProtocolDefine.getAV_Time(a);
                r.endTime = ProtocolDefine.getAV_Time(b);
                out.recordInfos.add(r);
            }
        }
        out.errorCode = out.recordInfos.isEmpty() ? 1 : 0;
        return true;
    }

    static long nextRecorded(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000L);
        int inHour = c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        return inHour < 2 * CLIP ? t : t + 3600 - inHour;
    }

    // ---- playback ----
    public static boolean openPlayBack(AVP_IN_OpenPlayback in, AVP_OUT_OpenPlayBack out) {
        if (in == null || in.deviceID == null || in.deviceID.isEmpty() || in.startTime == null || in.endTime == null) return false;
        long s = ProtocolDefine.getSeconds(in.startTime), e = ProtocolDefine.getSeconds(in.endTime);
        if (s >= e) return false;
        AVPHandle h = new AVPHandle();
        Player p = new Player(h, in.playListener, s, e, false);
        players.put(h, p);
        out.playbackHandle = h;
        p.start();
        return true;
    }

    public static boolean closePlayBack(AVPHandle h) {
        Player p = h == null ? null : players.remove(h);
        if (p == null) return false;
        p.closed = true;
        p.interrupt();
        p.stopRecord();
        if (Thread.currentThread() != p) {
            try {
                p.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public static boolean pause(AVPHandle h, AVP_IN_Pause in, AVP_OUT_Pause out) {
        Player p = h == null ? null : players.get(h);
        if (p == null || in == null) return false;
        synchronized (p) {
            p.paused = in.isPause;
            p.notifyAll();
        }
        return true;
    }

    /** Rendering and audio change nothing a caller reads back: true while the stream is open. */
    public static boolean enableRender(AVPHandle h, boolean enable) { return h != null && players.containsKey(h); }

    public static boolean openAudio(AVPHandle h) { return h != null && players.containsKey(h); }

    public static boolean closeAudio(AVPHandle h) { return h != null && players.containsKey(h); }

    // ---- live view ----
    /** Live video of a channel: the position is the time now, advancing a second per tick, until closed. */
    public static boolean openRealPlay(AVP_IN_OpenRealPlay in, AVP_OUT_OpenRealPlay out) {
        if (in == null || in.deviceID == null || in.deviceID.isEmpty() || in.channelID < 0) return false;
        AVPHandle h = new AVPHandle();
        Player p = new Player(h, in.playListener, System.currentTimeMillis() / 1000L, Long.MAX_VALUE, true);
        players.put(h, p);
        out.realPlayHandle = h;
        p.start();
        return true;
    }

    public static boolean closeRealPlay(AVPHandle h) { return closePlayBack(h); }

    /** Writes the media of an open stream to savePath from now until stopRecord or close. */
    public static boolean startRecord(AVPHandle h, String savePath) {
        Player p = h == null ? null : players.get(h);
        if (p == null || savePath == null) return false;
        File f = new File(savePath);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try {
            p.startRecord(new FileOutputStream(f));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean stopRecord(AVPHandle h) {
        Player p = h == null ? null : players.get(h);
        return p != null && p.stopRecord();
    }

    // ---- talk ----
    /** One talk per device; refused with TALK_NOT_SUPPORT for devices the seed (cloud.seed) lists without "talk", TALK_FAILED while one is open. */
    public static synchronized boolean startTalk(AVP_IN_StartTalk in, AVP_OUT_StartTalk out) {
        if (in == null || in.deviceID == null || in.deviceID.isEmpty()) {
            out.errorCode = TALK_FAILED;
            return false;
        }
        if (!talkDevices().contains(in.deviceID)) {
            out.errorCode = TALK_NOT_SUPPORT;
            return false;
        }
        if (talks.containsKey(in.deviceID)) {
            out.errorCode = TALK_FAILED;
            return false;
        }
        out.talkHandle = new AVPHandle();
        talks.put(in.deviceID, out.talkHandle);
        out.errorCode = 0;
        return true;
    }

    public static synchronized boolean stopTalk(AVPHandle h) {
        return h != null && talks.values().remove(h);
    }

    private static Set<String> talkDevices() {
        if (talkDevices == null) {
            talkDevices = new HashSet<String>();
            try {
                JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.seed",
                        "stubs/server/seed.json"))), StandardCharsets.UTF_8)).getJSONArray("devices");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optBoolean("talk")) talkDevices.add(list.getJSONObject(i).getString("serial"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return talkDevices;
    }

    /** Writes a small JPEG frame to savePath. */
    public static boolean snapLocalPicture(AVPHandle h, AVP_IN_SnapLocalPicture in, AVP_OUT_SnapLocalPicture out) {
        if (h == null || !players.containsKey(h) || in == null || in.savePath == null) return false;
        try {
            // The snapshot is a blank 64x36 image, not a frame from the open stream, and the
            // quality field is ignored.
            return ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", new File(in.savePath));
        } catch (IOException e) {
            return false;
        }
    }

    /** Reports 1280x720, then per played second 4 KB of media (also to an open recording) and the position, skipping unrecorded time in playback; stops at the end time or close. */
    private static class Player extends Thread {
        private static final byte[] FRAME = new byte[4096];
        final AVPHandle h;
        final IAVPPlayListener l;
        final long end;
        final boolean live;
        long pos;
        volatile boolean closed, paused;
        private FileOutputStream record;

        Player(AVPHandle h, IAVPPlayListener l, long start, long end, boolean live) {
            super("AVPlayback");
            setDaemon(true);
            this.h = h;
            this.l = l;
            this.pos = start;
            this.end = end;
            this.live = live;
        }

        synchronized void startRecord(FileOutputStream os) {
            stopRecord();
            record = os;
        }

        synchronized boolean stopRecord() {
            if (record == null) return false;
            try {
                record.close();
            } catch (IOException ignored) {
            }
            record = null;
            return true;
        }

        private synchronized void write() {
            if (record == null) return;
            try {
                record.write(FRAME);
                record.flush();
            } catch (IOException e) {
                stopRecord();
            }
        }

        @Override
        public void run() {
            try {
                if (!live) pos = Math.min(nextRecorded(pos), end);
                if (l != null) l.onResolutionChanged(h, 1280, 720);
                while (!closed) {
                    synchronized (this) {
                        while (paused && !closed) wait();
                    }
                    if (closed) break;
                    write();
                    if (l != null) {
                        l.onMediaData(h, FRAME, 0, FRAME.length);
                        l.onPlayPosition(h, new PlayPosInfo(ProtocolDefine.getAV_Time(pos)));
                    }
                    if (pos >= end) {
                        if (l != null && !closed) l.onPlaybackFinish(h);
                        break;
                    }
                    Thread.sleep(playTickMillis);
                    pos = live ? pos + 1 : Math.min(nextRecorded(pos + 1), end);
                }
            } catch (InterruptedException ignored) {
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
