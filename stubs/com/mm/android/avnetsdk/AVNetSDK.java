// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): login to a LAN device and its Wi-Fi configuration, kept per device address.
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.param.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AVNetSDK {
    private static final Map<String, String> wifi = new HashMap<String, String>();
    private static final Set<AV_HANDLE> logged = new HashSet<AV_HANDLE>();
    private static AV_IN_SearchLanDevice search;

    public static synchronized boolean AV_Startup(Object param) { return true; }

    public static synchronized AV_HANDLE AV_Login(AV_IN_Login in, AV_OUT_Login out) {
        if (in == null || in.strDevIP == null || in.strDevIP.isEmpty()) return null;
        AV_HANDLE h = new AV_HANDLE(in.strDevIP, in.nDevPort);
        logged.add(h);
        return h;
    }

    public static synchronized boolean AV_Logout(AV_HANDLE h) { return h != null && logged.remove(h); }

    /** Only notes the search; the camera stand-in answers SearchDeviceHelper's own UDP search. */
    public static synchronized boolean AV_StartSearchLanDevice(AV_IN_SearchLanDevice in, AV_OUT_SearchLanDevice out) {
        search = in;
        return in != null;
    }

    /** Ends the noted search and tells its listener. */
    public static boolean AV_StopSearchLanDevice() {
        AV_IN_SearchLanDevice in;
        synchronized (AVNetSDK.class) {
            in = search;
            search = null;
        }
        if (in != null && in.searchDeviceListener != null) in.searchDeviceListener.onSearchFinish(in.id);
        return true;
    }

    /** Stores the Wi-Fi configuration JSON for the logged-in device. */
    public static synchronized boolean AV_SetWifiConfig(AV_HANDLE h, String json) {
        if (h == null || !logged.contains(h) || json == null) return false;
        wifi.put(h.strDevIP + ":" + h.nDevPort, json);
        return true;
    }

    /** The JSON last set for the device, "{}" when never set, null when not logged in. */
    public static synchronized String AV_GetWifiConfig(AV_HANDLE h) {
        if (h == null || !logged.contains(h)) return null;
        String s = wifi.get(h.strDevIP + ":" + h.nDevPort);
        return s == null ? "{}" : s;
    }
}
