// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): pause/resume request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_Pause {
    public boolean isPause;
}
