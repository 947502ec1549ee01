// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): arming request (channel -1 = all channels).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_Defender {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public int channel;
    public int defenderType;
}
