/*
 * Gallery subclass whose only change is to swallow fling gestures, so a swipe moves it no further
 * than the finger dragged it; it is built from layout XML through the two-argument constructor.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that ignores flings: a drag moves it, and on release it settles on the nearest item.
 */
@SuppressWarnings("deprecation")
public class UnFlingGallery extends Gallery {

	public UnFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning false without calling super skips Gallery's own fling handling, so no fling
		// animation is started.
		return false;
	}
}
