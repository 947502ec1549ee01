// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): login request.
package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
    public String strDevIP;
    public int nDevPort;
    public String strUsername, strPassword;
    public ConnectStatusListener connStatusListener;
}
