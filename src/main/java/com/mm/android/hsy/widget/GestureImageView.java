/*
 * Keeps a zoom factor and a centre offset and rebuilds the image matrix from them in update, which
 * every change goes through. The scale detector changes the zoom and the offset, and finger moves
 * change the offset. update clamps the offset so the image never leaves a gap it could cover.
 */
package com.mm.android.hsy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred; pinch zooms it (1x to 4x of the fit) about the fingers, and
 * dragging moves it as far as its edges allow.
 */
public class GestureImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaler;
	private float mZoom = 1f, mDx, mDy, mLastX, mLastY;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
				// The offset is scaled about the focus point, measured from the view centre, so
				// the content under the fingers stays put. E.g. zoom 1 to 2 with the focus 100 px
				// right of centre and offset 0 gives an offset of -100.
				float f = zoom / mZoom, fx = detector.getFocusX() - getWidth() / 2f, fy = detector.getFocusY() - getHeight() / 2f;
				mDx = fx - f * (fx - mDx);
				mDy = fy - f * (fy - mDy);
				mZoom = zoom;
				update();
				return true;
			}
		});
	}

	/** Null shows nothing. A new bitmap is shown fitted, unzoomed. */
	public void setBitmap(Bitmap bitmap) {
		mZoom = 1f;
		mDx = mDy = 0;
		if (bitmap == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(bitmap);
		}
		update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before layout the width and height are 0 and update does nothing, so the fit is computed
		// here once the size is known.
		update();
	}

	private void update() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float bw = d.getIntrinsicWidth(), bh = d.getIntrinsicHeight();
		float s = Math.min(w / bw, h / bh) * mZoom;
		// How far the scaled image overhangs each side, 0 when it is smaller than the view, which
		// keeps it centred. E.g. a 2000x2000 bitmap in a 1000x500 view at zoom 4 has s = 0.25 * 4
		// = 1, so mx is 500 and my is 750.
		float mx = Math.max(0, (bw * s - w) / 2), my = Math.max(0, (bh * s - h) / 2);
		mDx = Math.max(-mx, Math.min(mx, mDx));
		mDy = Math.max(-my, Math.min(my, mDy));
		// Moves the bitmap centre to the origin, scales it there, then places it at the view
		// centre plus the offset.
		mMatrix.setTranslate(-bw / 2, -bh / 2);
		mMatrix.postScale(s, s);
		mMatrix.postTranslate(w / 2f + mDx, h / 2f + mDy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaler.onTouchEvent(event);
		// Dragging follows the centre of the fingers still down.
		int action = event.getActionMasked(), n = 0;
		float x = 0, y = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			// The finger being lifted is left out so the centre does not jump when it goes.
			if (action != MotionEvent.ACTION_POINTER_UP || i != event.getActionIndex()) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		if (n == 0) {
			return true;
		}
		x /= n;
		y /= n;
		// During a pinch the moving centre also pans the image, on top of the scaler's own change
		// to the offset.
		if (action == MotionEvent.ACTION_MOVE) {
			mDx += x - mLastX;
			mDy += y - mLastY;
			update();
		}
		// Stored on every event, including down, so the next move's delta starts from where the
		// fingers were.
		mLastX = x;
		mLastY = y;
		return true;
	}
}
