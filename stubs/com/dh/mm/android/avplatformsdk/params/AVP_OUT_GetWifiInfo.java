// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): Wi-Fi info result as JSON {"Enable":bool,"WLan":[{SSID,BSSID,Auth,LinkStatus,Intensity}]}.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_OUT_GetWifiInfo {
    public String jsonContent;
}
