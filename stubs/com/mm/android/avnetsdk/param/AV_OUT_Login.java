// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): login result (nothing to read).
package com.mm.android.avnetsdk.param;

public class AV_OUT_Login {
}
