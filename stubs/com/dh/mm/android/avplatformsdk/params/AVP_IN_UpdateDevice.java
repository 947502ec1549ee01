// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): firmware upgrade request (URL ends in /<version>.bin).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_UpdateDevice {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public String updateURL;
}
