/*
 * Stores the display width in pixels in a static field that is zero until init runs; init must be
 * called with an activity before screenWidth is read.
 */
package com.mm.android.hsy.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen width, read once from the first screen.
 */
public class Configure {

	public static int screenWidth = 0;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}
}
