/*
 * Reads the default display's pixel height once, when constructed, through the activity's window
 * manager. Later rotation or resizing does not change the stored value.
 */
package com.mm.android.hsy.wheelview;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels of the activity's display.
 */
public class ScreenInfo {
	private final int mHeight;

	public ScreenInfo(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mHeight = dm.heightPixels;
	}

	public int getHeight() {
		return mHeight;
	}
}
