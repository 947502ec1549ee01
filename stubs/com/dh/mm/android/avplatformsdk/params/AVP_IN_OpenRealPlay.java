// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): open-live-view request.
package com.dh.mm.android.avplatformsdk.params;

import com.dh.mm.android.avplatformsdk.IAVPPlayListener;
import com.mm.android.avplaysdk.IPlayView;

public class AVP_IN_OpenRealPlay {
    public String serverAddr;
    public int serverPort;
    public String deviceID;
    public int channelID;
    public int timeout;
    public int p2pType;
    public boolean isEncrypt;
    public IAVPPlayListener playListener;
    public IPlayView playView;
}
