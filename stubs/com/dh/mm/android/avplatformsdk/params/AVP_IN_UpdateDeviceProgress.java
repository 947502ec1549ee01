// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): firmware progress request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_UpdateDeviceProgress {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
}
