// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): upgrade progress (state 1 downloading, 2 upgrading; done = state 2 at 100 with the new version).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_OUT_UpdateDeviceProgress {
    public int state;
    public int progress;
    public String version;
}
