// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): handle of an open playback.
package com.dh.mm.android.avplatformsdk.params;

public class AVPHandle {
}
