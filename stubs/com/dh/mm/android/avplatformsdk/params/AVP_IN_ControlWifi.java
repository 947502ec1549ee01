// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): Wi-Fi on/off request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_ControlWifi {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
}
