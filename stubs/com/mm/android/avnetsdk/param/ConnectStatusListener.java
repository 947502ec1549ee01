// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): connection status callback.
package com.mm.android.avnetsdk.param;

public interface ConnectStatusListener {
    int onConnectStatus(AV_HANDLE handle, boolean status, String deviceIp, int connectType, Object userData);
}
