// Stand-in for the camera vendor's client library (com.dh.mm.android.client): P2P port binding, kept as a set of bound device codes.
package com.dh.mm.android.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class P2PHelper {
    private static final P2PHelper INSTANCE = new P2PHelper();
    public String mP2pIp;
    public int mP2pPort;
    public String mUserName;
    public String mPassword;
    private final Set<String> bound = Collections.synchronizedSet(new HashSet<String>());

    public static P2PHelper instance() { return INSTANCE; }

    public void startBindPort() { }

    public boolean bindDHP2PPort(String deviceCode) {
        if (deviceCode == null || deviceCode.isEmpty()) return false;
        bound.add(deviceCode);
        return true;
    }

    public boolean isBound(String deviceCode) { return bound.contains(deviceCode); }

    public void deleteAllPort() { bound.clear(); }
}
