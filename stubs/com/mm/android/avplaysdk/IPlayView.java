// Stand-in for the camera vendor's play SDK (com.mm.android.avplaysdk): the view video is drawn into.
package com.mm.android.avplaysdk;

import android.app.Activity;

public interface IPlayView {
    void init(Activity activity);
    void uninit();
}
