// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): start-talk result (errorCode 0 ok, -8 talk failed, -9 not supported).
package com.dh.mm.android.avplatformsdk.params;

public class AVP_OUT_StartTalk {
    public int errorCode;
    public AVPHandle talkHandle;
}
