// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): a device found on the LAN.
package com.mm.android.avnetsdk.param;

public class LanDevice {
    public String serialNo;
    public NetWorkInfo IPV4;
    public int port;
    public boolean centralizationManager;

    public class NetWorkInfo {
        public String IPAddress;
    }
}
