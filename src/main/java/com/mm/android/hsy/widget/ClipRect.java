/*
 * Start and end offsets of one clip; this class neither checks nor orders them.
 */
package com.mm.android.hsy.widget;

/**
 * A recorded clip on a seek bar, in seconds from the bar's start (for DateSeekBar, seconds of the day).
 */
public class ClipRect {
	public int start;
	public int end;

	public ClipRect(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
