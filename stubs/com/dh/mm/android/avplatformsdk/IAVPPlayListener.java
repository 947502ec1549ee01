// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): playback callbacks, made on the SDK's worker thread.
package com.dh.mm.android.avplatformsdk;

import com.dh.mm.android.avplatformsdk.params.AVPHandle;
import com.dh.mm.android.client.PlayPosInfo;

public interface IAVPPlayListener {
    void onResolutionChanged(AVPHandle handle, int width, int height);
    void onUnSupportSolution(AVPHandle handle, int width, int height);
    void onMediaData(AVPHandle handle, byte[] data, int offset, int length);
    void onPlayPosition(AVPHandle handle, PlayPosInfo playPosInfo);
    void onPlayDisConnect(AVPHandle handle);
    void onPlaybackFinish(AVPHandle handle);
}
