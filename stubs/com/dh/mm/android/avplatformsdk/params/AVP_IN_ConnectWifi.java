// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): connect-Wi-Fi request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_ConnectWifi {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public String SSID, BSSID, password;
}
