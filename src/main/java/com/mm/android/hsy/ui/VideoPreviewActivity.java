/*
 * Shows live video of one device channel and lets the user stop it, switch sound, take snapshots,
 * record and talk. onCreate reads the device's server, id and flags into fields, sizes the surface
 * and calls play, which may first ask the user to confirm the data limit. Opening and talking
 * block in the SDK on worker threads, so they report back through mHandler; SDK callbacks and the
 * two one-second timers (flow reading, record blink) also post to it, and all view changes run
 * there. A non-null mRealPlayHandle is the shared sign that a stream is open, and every menu
 * action checks it. closeVideo and clear tear down in a fixed order: talk, flow timer, recording,
 * stream, then the handler.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.IAVPPlayListener;
import com.dh.mm.android.avplatformsdk.params.AVPHandle;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_OpenRealPlay;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_SnapLocalPicture;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_StartTalk;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_OpenRealPlay;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_SnapLocalPicture;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_StartTalk;
import com.dh.mm.android.client.PlayPosInfo;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.MusicTool;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Live video of one channel (extras deviceId, num) in the preview window of the playback screens,
 * with play/stop, sound, snapshot, record and talk.
 */
public class VideoPreviewActivity extends BaseFragmentActivity implements
		IViewListener, IAVPPlayListener {
	/**
	 * Message codes for mHandler; worker threads, timers and SDK callbacks post these instead of
	 * touching views off the main thread.
	 */
	private static final int PLAY_SUCCESS = 100;
	private static final int CLOSE_SUCCESS = 101;
	private static final int DISCONNECT = 103;
	private static final int PLAY_FAILED = 104;
	private static final int RECORD_REFRESH = 105;
	private static final int TALK_RESULT = 106;
	private static final int FLOW_REFRESH = 107;
	/**
	 * Views and state flags of the single preview window, bound in initUI; bPlaying is set by
	 * onResolutionChanged, and bRecording and bTalking by record and talk.
	 */
	private Window_module mWindow;
	/**
	 * Size in pixels of the box around the video, computed by getSurfaceSize and applied by
	 * resetSurfaceViewSize.
	 */
	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;
	private float mDensity = 1.0F;
	/**
	 * Height in dp taken off the width for the portrait box; getSurfaceSize raises it to 47 on
	 * small screens.
	 */
	private int mLowSizeHeight = 40;
	/**
	 * Pixel height of the text strip under the video in portrait, read from a dimension in
	 * initData.
	 */
	private int mTextHeight = 30;
	private boolean mIsPortrait = true;
	/**
	 * The sound choice outlives a reopen or a pause: openRealPlay and onResume turn audio back on
	 * when it is set.
	 */
	private boolean mIsSoundOn = false;
	/**
	 * Time of the last accepted snapshot in ms; 0 means none yet, so the first tap is always
	 * taken.
	 */
	private long mLastCaptureTime = 0L;
	private View mTitleLayout;
	private View mMenuLayout;
	private TextView mControlView;
	private String mServer_Addr;
	private int mServer_Port;
	private String mDeviceID;
	private int mChannel;
	private boolean isEncrypt;
	private int mP2pType;
	private ChannelInfo mCurrentChannel;
	private AVPHandle mRealPlayHandle;
	private AVPHandle mTalkHandle;
	private DialogHelper mDialogHelper;
	private MusicTool mMusicCapture;
	private TimerTask mFlowTask;
	private Timer mFlowTimer;
	private AlertDialog mFlowDialog;
	/**
	 * Ring of the last four one-second byte deltas, written at slot flowIndex mod 4.
	 */
	private long[] mFlowArray = new long[4];
	/**
	 * mTotalFlow sums the bytes from onMediaData; mCurrentFlow is its value at the last
	 * FLOW_REFRESH. stopFlowTask sets both to 0.
	 */
	private long mTotalFlow;
	private long mCurrentFlow;
	/**
	 * Worker threads for opening and talking; cancelThread and stopTalk join them before handles
	 * are read or closed.
	 */
	private Thread mOpenThread;
	private Thread mTalkThread;
	private Handler mHandler = new Handler() {
		// Counts FLOW_REFRESH ticks to pick the ring slot.
		int flowIndex = 0;

		public void handleMessage(Message msg) {
			String flow = getString(R.string.video_flow_count);
			String speed = getString(R.string.video_flow_speed);
			switch (msg.what) {
			// The open thread succeeded; the window drops its play overlay and the control button
			// turns into stop.
			case PLAY_SUCCESS:
				mWindow.open(0, mChannel);
				mWindow.hideSurfaceBack();
				mWindow.surfacePlay.setVisibility(View.GONE);
				mControlView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_pause, 0, 0);
				mControlView.setText(R.string.video_menu_stop);
				break;
			// Resets the window to the idle look with a zero reading, clears the talk flag and
			// puts the control button back to play.
			case CLOSE_SUCCESS:
				mWindow.close();
				mWindow.surfaceRecord.setVisibility(View.GONE);
				mWindow.surfaceTalk.setVisibility(View.GONE);
				mWindow.bTalking = false;
				mWindow.surfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
				mWindow.surfacePlay.setVisibility(View.VISIBLE);
				mWindow.surfaceText.setText(flow + " 0 M" + "    " + speed + " 0 K/S");
				mControlView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_play, 0, 0);
				mControlView.setText(R.string.video_menu_play);
				break;
			case FLOW_REFRESH:
				// Same reading as the playback screen: megabytes so far, and the mean of the last
				// four one-second deltas in K/S.
				String total = String.format(flow + " %.2f", mTotalFlow / 1024f / 1024f) + " M";
				// Slots not written yet hold 0, so the first readings average in zeros.
				mFlowArray[flowIndex % mFlowArray.length] = mTotalFlow - mCurrentFlow;
				long alldata = 0L;
				for (int j = 0; j < mFlowArray.length; j++) {
					alldata += mFlowArray[j];
				}
				// Example: 3,145,728 bytes so far shows "3.00 M"; with last deltas 102400, 204800,
				// 102400 and 0, the sum 409600 / 4 / 1024 gives 100 K/S.
				int data = (int) (alldata / mFlowArray.length / 1024f);
				// Moving the mark makes the next delta count only the bytes since this tick.
				mCurrentFlow = mTotalFlow;
				flowIndex++;
				mWindow.surfaceText.setText(total + "    " + speed + data + " K/S");
				break;
			case RECORD_REFRESH:
				// The record icon blinks once a second while recordIndex counts the seconds.
				if (mWindow.bRecording) {
					mWindow.recordIndex++;
					mWindow.surfaceRecord.setVisibility(mWindow.recordIndex % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
				}
				break;
			case TALK_RESULT:
				// arg1 0 means talk opened; the icon appears only if the stream is still open.
				if (msg.arg1 == 0 && mRealPlayHandle != null) {
					mWindow.bTalking = true;
					mWindow.surfaceTalk.setVisibility(View.VISIBLE);
				} else if (msg.arg1 != 0) {
					mDialogHelper.showToast(VideoPreviewActivity.this, MsgHelper.instance().getPlatformMsg(msg.arg1));
				}
				break;
			// Posted by onPlayDisConnect; the stream is closed as if the user had pressed stop.
			case DISCONNECT:
				closeVideo();
				mDialogHelper.showToast(VideoPreviewActivity.this, R.string.dev_state_disconnected);
				break;
			case PLAY_FAILED:
				mDialogHelper.showToast(VideoPreviewActivity.this, R.string.realplay_failed);
				break;
			}
		}
	};

	/**
	 * initData must run before initUI: the title and play need mCurrentChannel, and
	 * resetSurfaceViewSize needs the sizes from getSurfaceSize. Without a valid channel nothing
	 * plays.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);

		initData();
		initUI();
		if (mCurrentChannel != null) {
			play();
		}
	}

	/**
	 * Mirrors onPause: rendering, and audio if chosen, come back only for an open stream.
	 */
	protected void onResume() {
		super.onResume();
		if (mRealPlayHandle != null) {
			AVPlatformSDK.enableRender(mRealPlayHandle, true);
			if (mIsSoundOn) {
				AVPlatformSDK.openAudio(mRealPlayHandle);
			}
		}
	}

	protected void onPause() {
		if (mRealPlayHandle != null) {
			AVPlatformSDK.enableRender(mRealPlayHandle, false);
			if (mIsSoundOn) {
				AVPlatformSDK.closeAudio(mRealPlayHandle);
			}
		}
		super.onPause();
	}

	/**
	 * In landscape the video fills the screen, so title, menu and text strip are hidden; the sizes
	 * are then recomputed for the new display, else the surface keeps the old orientation's size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			Utils.setFullScreen(this);
			mTitleLayout.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.GONE);
			mWindow.surfaceTextLayout.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			Utils.quitFullScreen(this);
			mTitleLayout.setVisibility(View.VISIBLE);
			mMenuLayout.setVisibility(View.VISIBLE);
			mWindow.surfaceTextLayout.setVisibility(View.VISIBLE);
		}
		// getSurfaceSize sets mIsPortrait again from the display's own width and height.
		getSurfaceSize();
		resetSurfaceViewSize();
		super.onConfigurationChanged(newConfig);
	}

	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	/**
	 * Takes the channel from the device list cached by UserInfoHelper; an unknown device or a num
	 * outside channelList leaves mCurrentChannel null, so play does nothing and the title shows
	 * the preview name. Sound index 0 of mMusicCapture is the shutter played by capture.
	 */
	private void initData() {
		mDialogHelper = DialogHelper.instance();
		mTextHeight = getResources().getDimensionPixelOffset(R.dimen.surface_text_height2);
		getSurfaceSize();

		String deviceId = getIntent().getStringExtra("deviceId");
		int num = getIntent().getIntExtra("num", 0);
		DeviceInfo info = UserInfoHelper.getInstance().getDevice(deviceId);
		if (info != null && info.channelList != null && num >= 0 && num < info.channelList.length) {
			mServer_Addr = info.DMSIp;
			mServer_Port = info.DMSPort;
			mDeviceID = info.deviceCode;
			isEncrypt = info.isEncrypt;
			mP2pType = info.p2pType;
			mChannel = num;
			mCurrentChannel = info.channelList[num];
		}
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
	}

	/**
	 * Binds the window's views and the menu buttons; the surface view is initialised as an
	 * IPlayView with this activity as listener before it is sized.
	 */
	private void initUI() {
		mTitleLayout = findViewById(R.id.video_pv_title);
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(mCurrentChannel != null ? mCurrentChannel.name : getString(R.string.fun_preview));
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

		mWindow = new Window_module();
		View window = findViewById(R.id.video_pv_view);
		mWindow.surfaceRoot = window;
		mWindow.surfaceTextLayout = window.findViewById(R.id.preview_text_back);
		mWindow.surfacePlay = window.findViewById(R.id.preview_play);
		mWindow.surfaceView = (SurfaceView) window.findViewById(R.id.preview_surface);
		mWindow.surfaceText = (TextView) window.findViewById(R.id.preview_text);
		mWindow.surfaceTalk = (ImageView) window.findViewById(R.id.preview_talk);
		mWindow.surfaceRecord = (ImageView) window.findViewById(R.id.preview_record);
		((IPlayView) mWindow.surfaceView).init(this);
		resetSurfaceViewSize();
		mWindow.surfacePlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});

		mMenuLayout = findViewById(R.id.video_pv_menu);
		mControlView = (TextView) findViewById(R.id.video_pv_menu_control);
		mControlView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The control button toggles on whether a stream handle exists.
				if (mRealPlayHandle == null) {
					play();
				} else {
					closeVideo();
				}
			}
		});
		findViewById(R.id.video_pv_menu_sound).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeSound((TextView) v);
			}
		});
		findViewById(R.id.video_pv_menu_snapshot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				capture();
			}
		});
		findViewById(R.id.video_pv_menu_record).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				record();
			}
		});
		findViewById(R.id.video_pv_menu_talk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				talk();
			}
		});
	}

	/**
	 * As on the playback screen, the user confirms first when Utils.checkTraffic reports the data
	 * limit reached; cancel only closes the dialog.
	 */
	private void play() {
		// No channel to play, or a stream is already open.
		if (mCurrentChannel == null || mRealPlayHandle != null) {
			return;
		}
		if (Utils.checkTraffic(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			mFlowDialog = builder.create();
			// The dialog is shown before setContentView, since an AlertDialog sets up its own
			// layout when first shown and would replace the custom view.
			mFlowDialog.show();
			mFlowDialog.setCanceledOnTouchOutside(false);
			View view = View.inflate(getApplicationContext(), R.layout.traffic_alarm, null);
			view.findViewById(R.id.traffic_alarm_continue).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog();
					openVideo();
				}
			});
			view.findViewById(R.id.traffic_alarm_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog();
				}
			});
			mFlowDialog.setContentView(view);
		} else {
			openVideo();
		}
	}

	private void openVideo() {
		// One open at a time; a request while the open thread is alive is dropped.
		if (mOpenThread == null || !mOpenThread.isAlive()) {
			// The old thread has ended by now; joining it only clears the field.
			cancelThread();
			// The worker starts only when showProgressDialog returns true; otherwise the request
			// is dropped.
			if (mDialogHelper.showProgressDialog(this, false)) {
				mOpenThread = new Thread() {
					public void run() {
						if (openRealPlay()) {
							mHandler.sendEmptyMessage(PLAY_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(PLAY_FAILED);
						}
						// The progress dialog is dismissed after the result is posted, from the
						// worker thread.
						mDialogHelper.dismissProgressDialog();
					}
				};
				mOpenThread.start();
			}
		}
	}

	/**
	 * Runs on the open thread and blocks in the SDK. On success it stores the handle, starts the
	 * per-second flow timer and reapplies the sound choice. The activity is the play listener, so
	 * the SDK calls onMediaData, onResolutionChanged and onPlayDisConnect for this stream.
	 */
	private boolean openRealPlay() {
		AVP_IN_OpenRealPlay inParam = new AVP_IN_OpenRealPlay();
		inParam.serverAddr = mServer_Addr;
		inParam.serverPort = mServer_Port;
		inParam.deviceID = mDeviceID;
		inParam.channelID = mChannel;
		inParam.isEncrypt = isEncrypt;
		inParam.p2pType = mP2pType;
		inParam.playListener = this;
		inParam.playView = (IPlayView) mWindow.surfaceView;
		inParam.timeout = 5000;
		AVP_OUT_OpenRealPlay outParam = new AVP_OUT_OpenRealPlay();
		boolean open = AVPlatformSDK.openRealPlay(inParam, outParam);
		if (open) {
			mRealPlayHandle = outParam.realPlayHandle;
			startFlowTask();
			if (mIsSoundOn) {
				AVPlatformSDK.openAudio(mRealPlayHandle);
			}
		}
		return open;
	}

	/**
	 * Stops talk, recording and the flow timer with the stream; CLOSE_SUCCESS resets the window.
	 */
	private void closeVideo() {
		stopTalk();
		stopFlowTask();
		// Recording is stopped on the handle before the handle is closed.
		if (mRealPlayHandle != null) {
			if (mWindow.bRecording) {
				AVPlatformSDK.stopRecord(mRealPlayHandle);
				mWindow.stopRecord();
			}
			if (!AVPlatformSDK.closeRealPlay(mRealPlayHandle)) {
				mDialogHelper.showToast(this, R.string.vpba_close_fail);
			}
			// The handle is cleared even when the close failed, so the control button offers play
			// again.
			mRealPlayHandle = null;
			// In clear the handler's messages are removed right after this, so on destroy the
			// window is not reset.
			mHandler.sendEmptyMessage(CLOSE_SUCCESS);
		}
	}

	/**
	 * Does nothing without an open stream; the SDK audio, the icon and mIsSoundOn change together.
	 */
	private void changeSound(TextView soundView) {
		if (mRealPlayHandle != null) {
			if (mIsSoundOn) {
				AVPlatformSDK.closeAudio(mRealPlayHandle);
				soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_soundoff, 0, 0);
				mIsSoundOn = false;
			} else {
				AVPlatformSDK.openAudio(mRealPlayHandle);
				soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_soundon, 0, 0);
				mIsSoundOn = true;
			}
		}
	}

	/** False with a toast when there is no SD card or it is full. */
	private boolean checkSDCard() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mDialogHelper.showToast(this, R.string.common_msg_no_sdcard);
			return false;
		}
		if (!Utils.checkSDCard()) {
			mDialogHelper.showToast(this, R.string.common_msg_sdcard_full);
			return false;
		}
		return true;
	}

	/**
	 * As on the playback screen: one snapshot a second at most, once the stream has reported a
	 * resolution; the album is told with "refresh_image".
	 */
	private void capture() {
		if (mRealPlayHandle != null && mWindow.bPlaying) {
			long time = System.currentTimeMillis();
			// Example: taps at 10.0 s and 10.6 s take only the first; a tap at 11.0 s is taken.
			if (mLastCaptureTime != 0L && time - mLastCaptureTime < 1000L) {
				return;
			}
			mLastCaptureTime = time;
			// The broadcast goes out before the SD card check, so it is sent even when no picture
			// is saved.
			sendBroadcast(new Intent(App.ACTION_INTENT_CAPTURE));
			if (!checkSDCard()) {
				return;
			}
			AVP_IN_SnapLocalPicture inParam = new AVP_IN_SnapLocalPicture();
			// Type 0 gives a .jpg path under the snapshot folder, named after the channel and the
			// current second.
			inParam.savePath = Utils.getCapturePath(getApplicationInfo().packageName, 0, mCurrentChannel.name);
			inParam.quality = 100;
			if (AVPlatformSDK.snapLocalPicture(mRealPlayHandle, inParam, new AVP_OUT_SnapLocalPicture())) {
				// The shutter sounds only when the SDK reports the picture saved.
				mMusicCapture.playSound(0, 0);
			}
		}
	}

	/**
	 * Starts or stops writing the stream to a file (Utils.getCapturePath type 1); while it runs
	 * the window's record timer blinks the record icon.
	 */
	private void record() {
		if (mRealPlayHandle == null || !mWindow.bPlaying) {
			return;
		}
		// Stopping: the window drops its record timer and the icon is hidden.
		if (mWindow.bRecording) {
			AVPlatformSDK.stopRecord(mRealPlayHandle);
			mWindow.stopRecord();
			mWindow.surfaceRecord.setVisibility(View.GONE);
		} else if (checkSDCard()) {
			String path = Utils.getCapturePath(getApplicationInfo().packageName, 1, mCurrentChannel.name);
			// A failed start shows the play-failed toast and starts no timer.
			if (AVPlatformSDK.startRecord(mRealPlayHandle, path)) {
				Timer timer = new Timer();
				TimerTask task = new FreshTimerTask(RECORD_REFRESH);
				mWindow.startRecord(timer, task);
				mWindow.surfaceRecord.setVisibility(View.VISIBLE);
				// The first blink comes after one second, then one each second until stopRecord.
				timer.scheduleAtFixedRate(task, 1000L, 1000L);
			} else {
				mDialogHelper.showToast(this, R.string.realplay_failed);
			}
		}
	}

	/**
	 * Opens talk to the device on a worker thread; a refusal shows the platform's message for
	 * its code. A second tap ends the talk.
	 */
	private void talk() {
		if (mRealPlayHandle == null) {
			return;
		}
		if (mWindow.bTalking) {
			stopTalk();
			return;
		}
		// While a talk request is still in flight, further taps do nothing.
		if (mTalkThread == null || !mTalkThread.isAlive()) {
			mTalkThread = new Thread() {
				public void run() {
					AVP_IN_StartTalk inParam = new AVP_IN_StartTalk();
					inParam.serverAddr = mServer_Addr;
					inParam.serverPort = mServer_Port;
					inParam.deviceID = mDeviceID;
					inParam.channelID = mChannel;
					inParam.isEncrypt = isEncrypt;
					inParam.p2pType = mP2pType;
					inParam.timeout = 5000;
					AVP_OUT_StartTalk outParam = new AVP_OUT_StartTalk();
					boolean talk = AVPlatformSDK.startTalk(inParam, outParam);
					if (talk) {
						// Written by the worker; stopTalk joins this thread before reading it.
						mTalkHandle = outParam.talkHandle;
					}
					// arg1 is 0 on success, else the SDK's error code.
					Message m = mHandler.obtainMessage(TALK_RESULT, talk ? 0 : outParam.errorCode, 0);
					mHandler.sendMessage(m);
				}
			};
			mTalkThread.start();
		}
	}

	/**
	 * Joins a pending talk thread first, so a handle it is about to store is closed too; this
	 * blocks the main thread until that SDK call returns.
	 */
	private void stopTalk() {
		if (mTalkThread != null) {
			try {
				mTalkThread.join();
				mTalkThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mTalkHandle != null) {
			AVPlatformSDK.stopTalk(mTalkHandle);
			mTalkHandle = null;
		}
		mWindow.bTalking = false;
		mWindow.surfaceTalk.setVisibility(View.GONE);
	}

	/**
	 * Called on the open thread after a successful open. Cancels any earlier flow timer, then
	 * posts FLOW_REFRESH at once and every second; if the old task's cancel returns false it
	 * starts nothing and returns false.
	 */
	private boolean startFlowTask() {
		if (!stopFlowTask()) {
			if (App.DEBUG_MODE) {
				mDialogHelper.showToast(this, R.string.vpba_close_timer_fail);
			}
			return false;
		}
		mFlowTimer = new Timer();
		mFlowTask = new FreshTimerTask(FLOW_REFRESH);
		mFlowTimer.scheduleAtFixedRate(mFlowTask, 0L, 1000L);
		return true;
	}

	private boolean stopFlowTask() {
		boolean stop = true;
		// Resetting the counters makes the next stream's total start from 0.
		mTotalFlow = 0L;
		mCurrentFlow = 0L;
		if (mFlowTask != null) {
			stop = mFlowTask.cancel();
			mFlowTask = null;
		}
		if (mFlowTimer != null) {
			mFlowTimer.cancel();
			mFlowTimer = null;
		}
		return stop;
	}

	/**
	 * Example: a 720x1280 portrait screen at density 2 gives 720 - 40*2 = 640; 720/1280 = 0.5625
	 * is not above 0.6, so the height stays 640. On 800x1280, 0.625 > 0.6, so it is 1280*0.48 =
	 * 614.
	 */
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mDensity = dm.density;
		mIsPortrait = (screenWidth <= screenHeight);
		// Screens below 480x800 in either orientation use 47 instead of 40.
		if ((screenWidth < 480 && screenHeight < 800) || (screenWidth < 800 && screenHeight < 480)) {
			mLowSizeHeight = 47;
		}
		mSurfaceRootWidth = screenWidth;
		if (mIsPortrait) {
			// As on the playback screens: nearly square, or 48% of the height on wide screens.
			mSurfaceRootHeight = (int) (mSurfaceRootWidth - mLowSizeHeight * mDensity);
			if ((float) screenWidth / screenHeight > 0.6F) {
				mSurfaceRootHeight = (int) (screenHeight * 0.48D);
			}
		} else {
			mSurfaceRootHeight = screenHeight;
		}
	}

	/**
	 * The box gets the full size; in portrait the video is mTextHeight shorter to leave the text
	 * strip, in landscape it fills the box. The casts expect the box inside a RelativeLayout and
	 * the surface inside a FrameLayout.
	 */
	private void resetSurfaceViewSize() {
		RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) mWindow.surfaceRoot.getLayoutParams();
		rootParams.width = mSurfaceRootWidth;
		rootParams.height = mSurfaceRootHeight;
		mWindow.surfaceRoot.setLayoutParams(rootParams);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWindow.surfaceView.getLayoutParams();
		params.width = mSurfaceRootWidth;
		params.height = mIsPortrait ? mSurfaceRootHeight - mTextHeight : mSurfaceRootHeight;
		mWindow.surfaceView.setLayoutParams(params);
	}

	/**
	 * Waits for the open thread to end, blocking the caller until the SDK open returns.
	 */
	private void cancelThread() {
		if (mOpenThread != null) {
			try {
				mOpenThread.join();
				mOpenThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissDialog() {
		if (mFlowDialog != null && mFlowDialog.isShowing()) {
			mFlowDialog.dismiss();
			mFlowDialog = null;
		}
	}

	/**
	 * As on the playback screen: the open thread is joined before closing, so it cannot store a
	 * handle after the close; the handler is dropped last.
	 */
	private void clear() {
		dismissDialog();
		mDialogHelper.dismissProgressDialog();
		cancelThread();
		closeVideo();
		if (mHandler != null) {
			// A null token removes every pending message; with mHandler null, timer tasks and SDK
			// callbacks post nothing more.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		((IPlayView) mWindow.surfaceView).uninit();
	}

	private void exit() {
		finish();
	}

	/**
	 * Timer task that posts one message code; it reads mHandler once into a local, so clear cannot
	 * null it between the check and the send.
	 */
	class FreshTimerTask extends TimerTask {
		private int mWhat;

		public FreshTimerTask(int what) {
			mWhat = what;
		}

		public void run() {
			Handler handler = mHandler;
			if (handler != null) {
				handler.sendEmptyMessage(mWhat);
			}
		}
	}

	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
	}

	public void onPlayDisConnect(AVPHandle mediaHandle) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendEmptyMessage(DISCONNECT);
		}
	}

	public void onUnSupportSolution(AVPHandle mediaHandle, int width, int height) {
	}

	/**
	 * Called by the SDK for each chunk of stream data; the sum is read by FLOW_REFRESH.
	 */
	public void onMediaData(AVPHandle mediaHandle, byte[] data, int offset, int length) {
		mTotalFlow += (length - offset);
	}

	public void onPlayPosition(AVPHandle mediaHandle, PlayPosInfo playPosInfo) {
	}

	/** The first resolution report marks the window as playing, which snapshot and record need. */
	public void onResolutionChanged(AVPHandle mediaHandle, int width, int height) {
		if (!mWindow.bPlaying) {
			mWindow.bPlaying = true;
		}
	}

	public void onPlaybackFinish(AVPHandle mediaHandle) {
	}
}
