package com.mm.android.hsy.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size, read once from the first screen.
 */
public class Configure {

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static float screenDensity = 1.0f;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
	}
}
