// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): handle of a device logged in over the LAN.
package com.mm.android.avnetsdk.param;

public class AV_HANDLE {
    public final String strDevIP;
    public final int nDevPort;
    public AV_HANDLE(String strDevIP, int nDevPort) { this.strDevIP = strDevIP; this.nDevPort = nDevPort; }
}
