// Stand-in for the camera vendor's play SDK (com.mm.android.avplaysdk): the SurfaceView layouts name for preview_surface.
package com.mm.android.avplaysdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PlayView extends SurfaceView implements IPlayView {
    public PlayView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public void init(Activity activity) { }
    @Override public void uninit() { }
}
