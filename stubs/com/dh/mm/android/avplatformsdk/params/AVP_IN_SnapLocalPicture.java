// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): snapshot request.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_IN_SnapLocalPicture {
    public String savePath;
    public int quality;
}
