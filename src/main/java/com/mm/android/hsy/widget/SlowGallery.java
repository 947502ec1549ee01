/*
 * Divides the horizontal fling speed by four before Gallery handles it, so a fling travels less
 * far. The vertical speed passes through unchanged.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery whose flings run at a quarter of the finger's speed.
 */
@SuppressWarnings("deprecation")
public class SlowGallery extends Gallery {

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return super.onFling(e1, e2, velocityX / 4, velocityY);
	}
}
