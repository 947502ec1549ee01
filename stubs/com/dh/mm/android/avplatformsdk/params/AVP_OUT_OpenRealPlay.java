// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): open-live-view result.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_OUT_OpenRealPlay {
    public AVPHandle realPlayHandle;
}
