// Stand-in for the camera vendor's play SDK (com.mm.android.avplaysdk): view messages (never sent by the stand-in).
package com.mm.android.avplaysdk;

import android.view.SurfaceView;

public interface IViewListener {
    void onViewMessage(int msgType, SurfaceView view, int param);
}
