/*
 * Turns a start and an end time into TimeBar's range and label base, and forwards touch stages to
 * its listener the way DateSeekBar does. Until setTime runs, the range is TimeBar's default of one
 * day with no clips.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dh.mm.android.avplatformsdk.params.AVP_Time;
import com.dh.mm.android.client.ProtocolDefine;

import java.util.ArrayList;

/**
 * A timeline between a start and an end time: progress is seconds since the start, and the whole
 * span is drawn as the recorded clip.
 */
public class PushSeekBar extends TimeBar {

	public interface OnDateSeekBarChangeListener {
		void onStartTrackingTouch(PushSeekBar seekBar, float xPosition, float yPosition);

		void onProgressChanged(PushSeekBar seekBar, float xPosition, float yPosition);

		void onStopTrackingTouch(PushSeekBar seekBar);
	}

	private OnDateSeekBarChangeListener mListener;

	public PushSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clips are drawn 1.5 times as thick as the track.
		mZoom = 1.5f;
	}

	public void setOnSeekBarChangeListener(OnDateSeekBarChangeListener listener) {
		mListener = listener;
	}

	/** An end not after the start gives a span of one second. The progress is kept, within the span. */
	public void setTime(AVP_Time start, AVP_Time end) {
		mMax = Math.max(1, ProtocolDefine.getSeconds(end) - ProtocolDefine.getSeconds(start));
		// The start's time of day in seconds, e.g. 10:05:30 gives 36330, so the labels show clock
		// times.
		mBase = start.nHour * 3600 + start.nMinute * 60 + start.nSecond;
		mClips = new ArrayList<ClipRect>();
		// Replaced on each call with one clip covering the whole span.
		mClips.add(new ClipRect(0, (int) mMax));
		// Re-clamps the kept progress into the new range, e.g. 500 becomes 300 for a 300-second
		// span.
		setProgress(getProgress());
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
