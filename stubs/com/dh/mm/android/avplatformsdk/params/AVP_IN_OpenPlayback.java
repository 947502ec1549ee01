// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): open-playback request.
package com.dh.mm.android.avplatformsdk.params;

import com.dh.mm.android.avplatformsdk.IAVPPlayListener;
import com.mm.android.avplaysdk.IPlayView;

public class AVP_IN_OpenPlayback {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public int channelID;
    public AVP_Time startTime, endTime;
    public int timeout;
    public int p2pType;
    public boolean isEncrypt;
    public IAVPPlayListener playListener;
    public IPlayView playView;
}
