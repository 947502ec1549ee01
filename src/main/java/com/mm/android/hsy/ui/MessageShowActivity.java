/*
 * Downloads one image named by the "url" extra on a worker thread and shows it in a zoomable view,
 * going fullscreen and hiding the title bar in landscape. The worker stores the decoded bitmap in
 * mBitmap and posts REFRESH_IMAGE, and the handler on the UI thread passes it to the view. clear,
 * run from the back button and from onDestroy, dismisses the progress dialog, drops pending
 * messages, detaches and recycles the bitmap and lets go of the thread.
 */
package com.mm.android.hsy.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.GestureImageView;

import java.io.IOException;
import java.io.InputStream;

public class MessageShowActivity extends BaseFragmentActivity {

	private String mUrl;
	private View mTitleLayout;
	private GestureImageView mGestureView;
	private Bitmap mBitmap;
	private Thread mNetThread;
	/**
	 * Makes onStart start the download only once per instance rather than on every return to the
	 * screen.
	 */
	private boolean mIsFirst = true;
	private final static int REFRESH_IMAGE = 100;

	/**
	 * Messages that arrive after finishing are dropped and recycle a bitmap whose download ended
	 * late; those that arrive after the bitmap was recycled are dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				clearBitmap();
				return;
			}
			switch (msg.what) {
			case REFRESH_IMAGE:
				if (mBitmap == null || mBitmap.isRecycled()) {
					break;
				}
				mGestureView.setBitmap(mBitmap);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_image);
		initData();
		initUI();

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mIsFirst) {
			getBitmap();
			mIsFirst = false;
		}
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Utils.setFullScreen(this);
			mTitleLayout.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Utils.quitFullScreen(this);
			mTitleLayout.setVisibility(View.VISIBLE);
		}
		// Passes the bitmap to the view again after the orientation change.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(REFRESH_IMAGE);
		}
		super.onConfigurationChanged(newConfig);
	}

	private void initData() {
		mUrl = getIntent().getStringExtra("url");
	}

	private void initUI() {
		initTitle();
	}

	private void initTitle() {
		mTitleLayout = findViewById(R.id.title_preview);
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		String type = getIntent().getStringExtra("type");
		TextView center = (TextView) findViewById(R.id.title_center);
		center.setText(type);
		mGestureView = (GestureImageView) findViewById(R.id.push_image);
	}

	private void getBitmap() {
		// Starts only when a URL was given and no download is running.
		if (this.mUrl != null && (mNetThread == null || !mNetThread.isAlive())) {
			cancelThread();
			boolean show = DialogHelper.instance().showProgressDialog(this,
					false);
			// No download starts unless the progress dialog reports that it was shown.
			if (show) {
				mNetThread = new Thread() {
					@Override
					public void run() {
						InputStream in = Utils.getInputStream(mUrl);
						mBitmap = BitmapFactory.decodeStream(in);
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// When the stream cannot be decoded the bitmap is null, nothing is posted
						// and only the dialog is dismissed.
						if (mBitmap != null) {
							mHandler.sendEmptyMessage(REFRESH_IMAGE);
						}
						DialogHelper.instance().dismissProgressDialog();
					}
				};
				mNetThread.start();
			}
		}
	}

	private void cancelThread() {
		if (mNetThread != null) {
			mNetThread.interrupt();
			mNetThread = null;
		}
	}

	private void clearBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	private void clear() {
		DialogHelper.instance().dismissProgressDialog();
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_IMAGE);
		}
		// The view lets go of the bitmap before it is recycled so it never draws a recycled one.
		mGestureView.setBitmap(null);
		clearBitmap();
		cancelThread();
	}

	private void exit() {
		clear();
		finish();
	}
}
