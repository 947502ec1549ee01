/*
 * Adds to TimeBar's day-long default range a listener, a clip list and a clip thickness. Each
 * touch stage is forwarded to the listener. Because mBase stays 0 here, clip starts and ends are
 * plain seconds of the day.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A day timeline: progress and clips are seconds of the day, 0..86400.
 */
public class DateSeekBar extends TimeBar {

	public interface OnDateSeekBarChangeListener {
		void onStartTrackingTouch(DateSeekBar seekBar, float xPosition, float yPosition);

		void onProgressChanged(DateSeekBar seekBar, float xPosition, float yPosition);

		void onStopTrackingTouch(DateSeekBar seekBar);
	}

	private OnDateSeekBarChangeListener mListener;

	public DateSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnDateSeekBarChangeListener listener) {
		mListener = listener;
	}

	/** The list is kept by reference; null draws no clips. */
	public void setClipRects(ArrayList<ClipRect> clips) {
		mClips = clips;
		invalidate();
	}

	/** The clips are drawn this many times as thick as the track. */
	public void setClipZoom(float zoom) {
		mZoom = zoom;
		invalidate();
	}

	@Override
	void fire(int what, float x, float y) {
		if (mListener == null) {
			return;
		}
		if (what == START) {
			mListener.onStartTrackingTouch(this, x, y);
		} else if (what == CHANGE) {
			mListener.onProgressChanged(this, x, y);
		} else {
			mListener.onStopTrackingTouch(this);
		}
	}
}
