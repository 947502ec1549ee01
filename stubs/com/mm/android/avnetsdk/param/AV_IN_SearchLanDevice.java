// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): LAN search request.
package com.mm.android.avnetsdk.param;

public class AV_IN_SearchLanDevice {
    public int id;
    public SearchLanDeviceListener searchDeviceListener;
    public int timeout;
}
