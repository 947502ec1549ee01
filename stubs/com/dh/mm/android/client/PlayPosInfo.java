// Stand-in for the camera vendor's client library (com.dh.mm.android.client): a playback position.
package com.dh.mm.android.client;

import com.dh.mm.android.avplatformsdk.params.AVP_Time;

public class PlayPosInfo {
    public AVP_Time currentTime;
    public PlayPosInfo(AVP_Time currentTime) { this.currentTime = currentTime; }
}
