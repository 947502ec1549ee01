/*
 * Maps 0..mMax seconds linearly onto the width between left() and right(). It draws the track, the
 * clips from mClips, time labels shifted by mBase and a thumb at mProgress. Subclasses set mMax,
 * mBase, mClips and mZoom and implement fire. onTouchEvent sets the progress from the touch x
 * before calling fire, so listeners can read getProgress.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The timeline shared by DateSeekBar and PushSeekBar: a track of mMax seconds with the clips drawn
 * on it, hour labels and a thumb at the progress. A touch moves the thumb and is reported with its
 * x (clamped to the track) and y.
 */
abstract class TimeBar extends View {
	static final int START = 0, CHANGE = 1, STOP = 2;
	/**
	 * Label spacings in seconds. onDraw takes the smallest one that leaves at least 50 dp per
	 * label, and falls back to a day.
	 */
	private static final int[] STEPS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600,
		7200, 10800, 14400, 21600, 43200, 86400};

	protected long mMax = 86400;
	/** The time of day, in seconds, at progress 0; only the labels use it. */
	protected long mBase = 0;
	protected ArrayList<ClipRect> mClips;
	protected float mZoom = 1f;
	private long mProgress;
	private final float mDp;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	TimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDp = context.getResources().getDisplayMetrics().density;
		mPaint.setTextSize(10 * mDp);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	abstract void fire(int what, float x, float y);

	public void setProgress(long progress) {
		// Keeps progress within 0..mMax, e.g. -5 becomes 0.
		mProgress = Math.max(0, Math.min(mMax, progress));
		invalidate();
	}

	public long getProgress() {
		return mProgress;
	}

	/** Drops the clips and puts the thumb back at 0. */
	public void clear() {
		mClips = null;
		mProgress = 0;
		invalidate();
	}

	private float left() {
		// The track is inset by half a full label on each side so the labels at its ends are not
		// cut off.
		return getPaddingLeft() + mPaint.measureText("00:00:00") / 2;
	}

	private float right() {
		return getWidth() - getPaddingRight() - mPaint.measureText("00:00:00") / 2;
	}

	private float xOf(long sec) {
		// max(1, mMax) avoids dividing by zero when the range is empty.
		return left() + (right() - left()) * sec / Math.max(1, mMax);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a height of 40 dp plus padding, resolved against the parent's spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (40 * mDp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = getPaddingTop() + 14 * mDp, bottom = getHeight() - getPaddingBottom() - 2 * mDp;
		float mid = (top + bottom) / 2, line = 3 * mDp, clip = line * mZoom;
		mPaint.setColor(0xFF555555);
		canvas.drawRect(left(), mid - line, right(), mid + line, mPaint);
		mPaint.setColor(0xFF2E9BEF);
		if (mClips != null) {
			for (ClipRect c : mClips) {
				// Clips are clamped to the range and skipped when empty or reversed; each is drawn
				// at least 1 px wide.
				long s = Math.max(0, c.start), e = Math.min(mMax, c.end);
				if (e > s) {
					canvas.drawRect(xOf(s), mid - clip, Math.max(xOf(e), xOf(s) + 1), mid + clip, mPaint);
				}
			}
		}
		int step = STEPS[STEPS.length - 1];
		for (int s : STEPS) {
			// E.g. mMax 86400 on a 300 px track at density 1: 10800 needs 400 px and 14400 needs
			// 300 px, so labels fall every four hours.
			if (mMax / s * 50 * mDp <= right() - left()) {
				step = s;
				break;
			}
		}
		mPaint.setColor(0xFFAAAAAA);
		// Starts at the first multiple of step at or after mBase, e.g. mBase 36330 with step 300
		// gives 36600.
		for (long t = (mBase + step - 1) / step * step; t <= mBase + mMax; t += step) {
			float x = xOf(t - mBase);
			// Wraps past midnight, but a later whole day shows as 24:00, so a day bar ends at
			// 24:00 rather than 00:00.
			long d = t > mBase && t % 86400 == 0 ? 86400 : t % 86400;
			String label = step < 60 ? String.format("%02d:%02d:%02d", d / 3600, d / 60 % 60, d % 60)
					: String.format("%02d:%02d", d / 3600, d / 60 % 60);
			canvas.drawRect(x - mDp / 2, top - 3 * mDp, x + mDp / 2, top, mPaint);
			canvas.drawText(label, x, top - 4 * mDp, mPaint);
		}
		float x = xOf(mProgress);
		mPaint.setColor(0xFFFF8800);
		canvas.drawRect(x - 2 * mDp, top, x + 2 * mDp, bottom, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A track with no width would divide by zero below.
		if (!isEnabled() || right() <= left()) {
			return false;
		}
		float x = Math.max(left(), Math.min(right(), event.getX())), y = event.getY();
		// The inverse of xOf. It is set before firing so listeners see the new progress.
		setProgress((long) ((x - left()) * mMax / (right() - left())));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setPressed(true);
			fire(START, x, y);
			// Down also reports a change, so a single tap moves the thumb and the listener hears
			// of it.
			fire(CHANGE, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			fire(CHANGE, x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			fire(STOP, x, y);
			break;
		}
		return true;
	}
}
