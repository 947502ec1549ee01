// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): start-talk request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_StartTalk {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public int channelID;
    public int timeout;
    public int p2pType;
    public boolean isEncrypt;
}
