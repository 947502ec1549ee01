// Stand-in for the camera vendor's LAN SDK (com.mm.android.avnetsdk): LAN search callback.
package com.mm.android.avnetsdk.param;

public interface SearchLanDeviceListener {
    void onFindDevice(int searchID, LanDevice device);
    void onSearchFinish(int searchID);
}
