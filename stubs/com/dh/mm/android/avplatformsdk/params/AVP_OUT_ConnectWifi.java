// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): result of the matching call (nothing to read).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_OUT_ConnectWifi {
}
