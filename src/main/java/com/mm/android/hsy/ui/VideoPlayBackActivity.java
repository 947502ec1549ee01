/*
 * Plays back recorded video of one camera channel through AVPlatformSDK and shows it on a surface
 * view, with a seek bar, a channel gallery and play, sound and snapshot buttons. Playback starts
 * either from the control button (the last hour) or from the calendar screen's result; openVideo
 * runs play on a background thread, which queries the record list and then opens the stream from
 * the first record's start to the last record's end. SDK callbacks add to the byte counter, move
 * the seek bar or report a disconnect, and they pass UI work to mHandler or runOnUiThread. A
 * once-a-second Timer drives the traffic text. clear() must run before the activity goes away: it
 * joins the open thread, closes the stream, drops the handler and logs out of the SDK.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.IAVPPlayListener;
import com.dh.mm.android.avplatformsdk.params.AVPHandle;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_OpenPlayback;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_Pause;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_QueryRecord;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_SnapLocalPicture;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_OpenPlayBack;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_Pause;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_QueryRecord;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_SnapLocalPicture;
import com.dh.mm.android.avplatformsdk.params.AVP_Time;
import com.dh.mm.android.avplatformsdk.params.RecordFileInfo;
import com.dh.mm.android.client.PlayPosInfo;
import com.dh.mm.android.client.ProtocolDefine;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.MusicTool;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.ClipRect;
import com.mm.android.hsy.widget.DateSeekBar;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.GalleryAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives surface view messages and stream events as both listeners. A non-null mPlayBackHandle
 * marks an open stream, and most actions check it first.
 */
public class VideoPlayBackActivity extends BaseFragmentActivity implements
		IViewListener, IAVPPlayListener {
	/**
	 * Message codes handled by mHandler; OPEN_DATE below is an activity request code, not a
	 * message.
	 */
	private static final int PLAY_SUCCESS = 100;
	private static final int CLOSE_SUCCESS = 101;
	private static final int DOWNLOAD_FINISH = 102;
	private static final int DISCONNECT = 103;
	private static final int PLAY_FAILED = 104;
	private static final int FLOW_REFRESH = 107;
	/**
	 * Request code for the calendar screen; its result is read in onActivityResult.
	 */
	private static final int OPEN_DATE = 108;
	private static final int PLAYBACK = 109;
	private Window_module mWindow;
	private View mRootView;
	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;
	private float mDensity = 1.0F;
	/**
	 * Height in dp that getSurfaceSize multiplies by density and takes from the portrait surface
	 * height; it is raised to 47 on small screens.
	 */
	private int mLowSizeHeight = 40;
	/**
	 * Pixel height of the text strip under the video, taken from the surface height in portrait;
	 * initData replaces the default with a dimension resource.
	 */
	private int mTextHeight = 30;
	private boolean mIsPortrait = true;
	private boolean mIsSoundOn = false;
	/**
	 * True from the start of a seek bar drag until the reopen thread ends, so that onPlayPosition
	 * leaves the thumb alone in that time.
	 */
	private boolean mbTrackSeekbar = false;
	/**
	 * Seconds value, from ProtocolDefine.getSeconds, of midnight on the played day; seek bar
	 * progress and clip rects are offsets from it.
	 */
	private long mSeekBarStart = 0L;
	/**
	 * Time in milliseconds of the last accepted snapshot, 0 before the first; capture uses it to
	 * allow one snapshot a second.
	 */
	private long mLastCaptureTime = 0L;
	private View mTitleLayout;
	private Gallery mGallery;
	private GalleryAdapter mAdapter;
	private DateSeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private PopupWindow mPopupWindow;
	private View mGalleryLayout;
	private View mMenuLayout;
	private TextView mControlView;
	private String mServer_Addr;
	private int mServer_Port;
	private String mDeviceID;
	private int mChannel;
	private boolean isEncrypt;
	private AVPHandle mPlayBackHandle;
	/**
	 * Records from the last successful query; play and getSeekTime read its first and last
	 * entries, so it must not be empty when they run.
	 */
	private List<RecordFileInfo> mPlayBackList;
	private DialogHelper mDialogHelper;
	private TimerTask mFlowTask;
	private Timer mFlowTimer;
	private AlertDialog mFlowDialog;
	/**
	 * Four-slot ring of per-second byte counts, averaged for the speed text.
	 */
	private long[] mFlowArray = new long[4];
	/**
	 * Bytes received since the flow task last started; onMediaData adds to it from the SDK
	 * callback and stopFlowTask sets it to zero.
	 */
	private volatile long mTotalFlow;
	/**
	 * Value of mTotalFlow at the previous refresh, so the difference is the bytes of the last
	 * second.
	 */
	private long mCurrentFlow;
	private ChannelInfo mCurrentChannel;
	/**
	 * Thread that opens or seeks the stream; openVideo won't start another while it is alive, and
	 * cancelThread joins it.
	 */
	private Thread mOpenThread;
	/**
	 * Created on the activity's thread, so every case below runs on the UI thread even when posted
	 * from the open thread, the Timer or an SDK callback.
	 */
	private Handler mHandler = new Handler() {
		// Counts FLOW_REFRESH messages; its value modulo the ring length picks the slot to
		// overwrite.
		int flowIndex = 0;

		public void handleMessage(Message msg) {
			String flow = VideoPlayBackActivity.this
					.getString(R.string.video_flow_count);
			String speed = VideoPlayBackActivity.this
					.getString(R.string.video_flow_speed);
			switch (msg.what) {
			// Sent once a stream opens: the play overlay and placeholder background go away, the
			// button offers pause, and the recorded segments are drawn on the seek bar.
			case PLAY_SUCCESS:
				try {
					VideoPlayBackActivity.this.mWindow.surfacePlay
							.setVisibility(View.GONE);
					VideoPlayBackActivity.this.mWindow.surfaceView
							.setBackgroundResource(0);
					VideoPlayBackActivity.this.mControlView
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.menu_pause, 0, 0);
					VideoPlayBackActivity.this.mControlView
							.setText(R.string.video_menu_pause);
					// Each record becomes a clip in seconds after midnight: a record from 08:00:00
					// to 08:30:00 on the played day gives a clip from 28800 to 30600.
					ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
					for (RecordFileInfo info : VideoPlayBackActivity.this.mPlayBackList) {
						int start = (int) (info.startTimeSeconds - VideoPlayBackActivity.this.mSeekBarStart);
						int end = (int) (info.endTimeSeconds - VideoPlayBackActivity.this.mSeekBarStart);
						ClipRect cp = new ClipRect(start, end);
						clips.add(cp);
					}
					VideoPlayBackActivity.this.mSeekBar.setClipRects(clips);
					VideoPlayBackActivity.this.mSeekBar.setClipZoom(1.5F);
					VideoPlayBackActivity.this.mSeekBar.invalidate();
					// Reset so that the next tap on the control button pauses.
					VideoPlayBackActivity.this.mPause = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case CLOSE_SUCCESS:
				// The seek bar's clips are dropped; the record list stays for Play and a later
				// seek, and the next record query replaces it.
				VideoPlayBackActivity.this.mSeekBar.clear();
				VideoPlayBackActivity.this.mWindow.close();
				VideoPlayBackActivity.this.mWindow.surfaceText.setText(flow
						+ " 0 M" + "    "
						+ speed + " 0 K/S");
				VideoPlayBackActivity.this.mControlView
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.menu_play, 0, 0);
				VideoPlayBackActivity.this.mControlView
						.setText(R.string.video_menu_play);
				VideoPlayBackActivity.this.mPause = false;
				break;
			case FLOW_REFRESH:
				// Total bytes shown in megabytes with two decimals: 5242880 bytes gives 5.00 M.
				String total = String.format(flow + " %.2f", VideoPlayBackActivity.this.mTotalFlow / 1024.0F / 1024.0F)
						+ " M";
				long flowExt = VideoPlayBackActivity.this.mTotalFlow
						- VideoPlayBackActivity.this.mCurrentFlow;
				// The flow timer fires once a second, so each slot holds the bytes received in one
				// second, and the four slots form a ring indexed by the running counter flowIndex. The
				// speed shown is their mean: slots 40960, 40960, 81920 and 0 sum to 163840, then
				// /4 /1024 gives 40 K/S.
				VideoPlayBackActivity.this.mFlowArray[(this.flowIndex % VideoPlayBackActivity.this.mFlowArray.length)] = flowExt;

				long alldata = 0L;
				for (int j = 0; j < VideoPlayBackActivity.this.mFlowArray.length; j++) {
					alldata += VideoPlayBackActivity.this.mFlowArray[j];
				}
				int data = (int) (alldata
						/ VideoPlayBackActivity.this.mFlowArray.length / 1024.0F);

				String current = speed
						+ data + " K/S";
				// Snapshot for the next second's difference.
				VideoPlayBackActivity.this.mCurrentFlow = VideoPlayBackActivity.this.mTotalFlow;
				this.flowIndex += 1;
				VideoPlayBackActivity.this.mWindow.surfaceText
						.setText(total + "    " + current);
				break;
			// The stream is closed and the placeholder background comes back before the toast.
			case DISCONNECT:
				VideoPlayBackActivity.this.closeVideo();
				VideoPlayBackActivity.this.mWindow.surfaceView
						.setBackgroundResource(R.drawable.surface_bg_normal);
				VideoPlayBackActivity.this.mDialogHelper.showToast(
						VideoPlayBackActivity.this,
						R.string.dev_state_disconnected);
				break;
			// Sent after a seek has reopened the stream; it only sets the button back to its pause
			// state.
			case PLAYBACK:
				VideoPlayBackActivity.this.mControlView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_pause, 0, 0);
				VideoPlayBackActivity.this.mControlView.setText(R.string.video_menu_pause);
				break;
			case PLAY_FAILED:
				VideoPlayBackActivity.this.mDialogHelper.showToast(VideoPlayBackActivity.this,R.string.realplay_failed);
				break;
			// These codes end the switch with no action.
			case DOWNLOAD_FINISH:
			case 105:
			case 106:
			}

		}

	};
	/**
	 * End of the last record in the current list; onPlayPosition closes the stream when playback
	 * reaches it, and a seek reopens up to it.
	 */
	private AVP_Time mEndTime;
	/**
	 * True while the SDK stream is paused; pause() flips it and PLAY_SUCCESS and CLOSE_SUCCESS
	 * clear it.
	 */
	private boolean mPause;
	private MusicTool mMusicCapture;
	private List<ChannelInfo> mChannelList;
	private int mPosition;
	/**
	 * True until a calendar range is played. It decides what the control button opens when no
	 * stream is open: the last hour, or the range from the last openPlayBack call.
	 */
	private boolean mCurrentVideoInOneHour;
	/**
	 * Range passed to the last openPlayBack call, stored before the open is tried, so a failed or
	 * closed stream can be reopened from the control button.
	 */
	private AVP_Time oldStartTime;
	private AVP_Time oldEndTime;
	private Dialog alertDialog;
	private AVP_Time mStartTime;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_playback);

		mCurrentVideoInOneHour = true;
		
		// initData must come first: the gallery adapter reads mChannelList and mPosition, and
		// resetSurfaceViewSize reads the sizes from getSurfaceSize.
		initData();
		initUI();
	}

	protected void onResume() {
		super.onResume();

		// Turns rendering and audio back on where onPause turned them off; the stream itself
		// stayed open.
		if (this.mPlayBackHandle != null) {
			AVPlatformSDK.enableRender(this.mPlayBackHandle, true);
			if (this.mIsSoundOn) {
				AVPlatformSDK.openAudio(this.mPlayBackHandle);
			}
		}
	}

	@Override
	protected void onPause() {
		// Stops rendering and sound while the activity is in the background but keeps the stream
		// open.
		if (this.mPlayBackHandle != null) {
			AVPlatformSDK.enableRender(this.mPlayBackHandle, false);
			if (this.mIsSoundOn) {
				AVPlatformSDK.closeAudio(this.mPlayBackHandle);
			}
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape goes full screen and hides all controls; portrait restores them.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mIsPortrait = false;
			getWidthScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.mIsPortrait = true;
			getHeightScreen();
		}
		super.onConfigurationChanged(newConfig);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the calendar's result with data starts playback.
		if ((requestCode == OPEN_DATE) && (resultCode == RESULT_OK) && data != null) {
			// Missing extras read as 0; the month is passed on as the calendar screen sent it.
			int year = data.getIntExtra("year", 0);
			int month = data.getIntExtra("month", 0);
			int day = data.getIntExtra("day", 0);
			int s_hour = data.getIntExtra("startHour", 0);
			int s_minute = data.getIntExtra("startMinute", 0);
			int e_hour = data.getIntExtra("endHour", 0);
			int e_minute = data.getIntExtra("endMinute", 0);
			AVP_Time startTime = new AVP_Time(year, month, day, s_hour,
					s_minute, 0, 0);
			AVP_Time endTime = new AVP_Time(year, month, day, e_hour, e_minute,
					0, 0);
			
			// The seek bar's origin is midnight of the chosen day, so a start at 14:30 puts the
			// thumb at 52200 seconds.
			final AVP_Time seekTime = new AVP_Time(year, month, day, 0, 0,
					0, 0);
			this.mSeekBarStart = ProtocolDefine.getSeconds(seekTime);
			openVideo(startTime,endTime);
			// From now on the control button reopens the last range and no longer plays the last
			// hour.
			mCurrentVideoInOneHour = false;
			
		}
	}

	protected void onDestroy() {
		// Releases the stream, open thread, handler and SDK login before the activity goes.
		clear();
		if (this.mAdapter != null) {
			this.mAdapter = null;
		}
		super.onDestroy();
	}

	/**
	 * Calendar's MONTH is zero-based, hence the +1. The end is now, and the start is one hour
	 * earlier.
	 */
	private void playLastHour() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int e_hour = calendar.get(Calendar.HOUR_OF_DAY);
		int e_minute = calendar.get(Calendar.MINUTE);
		// Only the hour and minute are read after stepping back one hour; year, month and day are
		// read before the step and used for both ends. At 15:20 the range is 14:20 to 15:20.
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		int s_hour = calendar.get(Calendar.HOUR_OF_DAY);
		int s_minute = calendar.get(Calendar.MINUTE);
		AVP_Time startTime = new AVP_Time(year, 
				month, 
				day, 
				s_hour,
				s_minute, 0, 0);
		AVP_Time endTime = new AVP_Time(year, 
				month, 
				day, 
				e_hour,
				e_minute,0, 0);
		// Midnight of today becomes the seek bar's origin.
		final AVP_Time seekTime = new AVP_Time(year, 
				month, 
				day,
				0, 
				0,
				0, 0);
		this.mSeekBarStart = ProtocolDefine.getSeconds(seekTime);
		openVideo(startTime, endTime);
	}

	/**
	 * Builds the gallery's channel list from the user's devices and sets the device and channel to
	 * play from the intent extras "deviceId" and "num". Everything here after getSurfaceSize runs
	 * only when a device map exists.
	 */
	private void initData() {
		this.mDialogHelper = DialogHelper.instance();
		this.mTextHeight = getResources().getDimensionPixelOffset(R.dimen.surface_text_height2);

		getSurfaceSize();
		this.mChannelList = new ArrayList<ChannelInfo>();
		Map<String, DeviceInfo> deviceMap = UserInfoHelper.getInstance()
				.getDeviceList();
		if (deviceMap != null) {
			for (Iterator<Map.Entry<String, DeviceInfo>> it = deviceMap
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, DeviceInfo> entry = it.next();
				DeviceInfo device = entry.getValue();
				// A device qualifies when it is neither authorized nor shared to this user, or
				// when its shareFunction contains "videoRecord" and it is not shared to this user.
				if ((!device.isAuthorizeToMe && !device.isShareToMe)
						|| (device.shareFunction.contains("videoRecord") && !device.isShareToMe)) {
					ChannelInfo[] channelList = device.channelList;
					if (channelList != null) {
						int len = channelList.length;
						for (int i = 0; i < len; i++) {
							ChannelInfo channel = channelList[i];
							// App.DEVICE_STATE filters channels: 0 keeps all, 1 keeps those with
							// isOnline 1, 2 keeps those with isOnline 0, and any other value keeps
							// none.
							switch (App.DEVICE_STATE) {
							case 0:
								this.mChannelList.add(channel);
								break;
							case 1:
								if (channel.isOnline == 1) {
									this.mChannelList.add(channel);
								}
								break;
							case 2:
								if (channel.isOnline == 0) {
									this.mChannelList.add(channel);
								}
								break;
							}

						}
					}
				}
			}

			String deviceId = getIntent().getStringExtra("deviceId");
			int num = getIntent().getIntExtra("num", -1);
			DeviceInfo info = UserInfoHelper.getInstance().getDevice(deviceId);
			if (info != null) {
				this.mServer_Addr = info.DMSIp;
				this.mServer_Port = info.DMSPort;
				this.mDeviceID = info.deviceCode;
				this.isEncrypt = info.isEncrypt;
				// "num" is both the channel id sent to the SDK and the index into the device's
				// channelList.
				this.mChannel = num;
				this.mCurrentChannel = info.channelList[num];
			}

			// Gallery index of the starting channel; indexOf gives -1 when the filter above left
			// it out.
			this.mPosition = this.mChannelList.indexOf(this.mCurrentChannel);

			// The capture sound is loaded into slot 0, which capture() plays after a snapshot.
			this.mMusicCapture = new MusicTool(this);
			this.mMusicCapture.SetRes(0, R.raw.capture);
		}
	}

	/**
	 * Each init step only stores views and listeners; when the screen starts in landscape, full
	 * screen is applied last because it hides views the earlier steps found.
	 */
	private void initUI() {
		this.mRootView = findViewById(R.id.video_pd_root);

		initTitle();
		initSurfaceView();
		initGallery();
		initSeekBar();
		initMenu();
		if (!this.mIsPortrait)
			getWidthScreen();
	}

	private void initTitle() {
		this.mTitleLayout = ((RelativeLayout) findViewById(R.id.video_pd_title));

		TextView textView = (TextView) findViewById(R.id.title_center);
		textView.setText(R.string.fun_playback);

		// Back goes through exit(), so clear() runs before finish.
		View btnBack = findViewById(R.id.title_left);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoPlayBackActivity.this.exit();
			}
		});
		ImageView right = (ImageView) findViewById(R.id.title_right);
		right.setVisibility(View.VISIBLE);
		right.setImageResource(R.drawable.title_search);
		// The search button opens the calendar for the current device and channel; its result
		// comes back through onActivityResult with OPEN_DATE.
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(VideoPlayBackActivity.this,
						VideoCalendarActivity.class);
				i.putExtra("devicecode", mDeviceID);
				i.putExtra("channelId", mChannel);
				startActivityForResult(i, OPEN_DATE);

			}
		});
	}

	private void initSurfaceView() {
		// Window_module holds the views of the video area, and the playback code reads them
		// through mWindow.
		this.mWindow = new Window_module();

		View window = findViewById(R.id.video_pd_view);
		this.mWindow.surfaceRoot = window;
		this.mWindow.surfaceTextLayout = window
				.findViewById(R.id.preview_text_back);
		this.mWindow.surfacePlay = window.findViewById(R.id.preview_play);
		this.mWindow.surfaceView = ((SurfaceView) window
				.findViewById(R.id.preview_surface));
		this.mWindow.surfaceText = ((TextView) window
				.findViewById(R.id.preview_text));
		this.mWindow.surfaceTalk = ((ImageView) window
				.findViewById(R.id.preview_talk));
		this.mWindow.surfaceRecord = ((ImageView) window
				.findViewById(R.id.preview_record));
		this.mWindow.surfaceRecord.setVisibility(View.GONE);

		((IPlayView) this.mWindow.surfaceView).init(this);

		resetSurfaceViewSize();

		// Giving the overlay a listener makes it clickable, so taps on it are consumed with no
		// action.
		this.mWindow.surfacePlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	private void initSeekBar() {
		this.mSeekBar = ((DateSeekBar) findViewById(R.id.video_pd_seekbar));
		this.mSeekBar
				.setOnSeekBarChangeListener(new DateSeekBar.OnDateSeekBarChangeListener() {
					// Kept across callbacks: onStartTrackingTouch works out y and the screen
					// location, and onProgressChanged reuses them while the finger moves.
					int y = 0;
					int popHalfHeight = 0;
					int popHalfWidth = 40;
					int[] location = new int[2];

					public void onStopTrackingTouch(DateSeekBar seekBar) {
						if (VideoPlayBackActivity.this.mPlayBackHandle != null) {
							// Progress is seconds after mSeekBarStart; getSeekTime moves the
							// target onto a recorded segment before the reopen.
							long nPassTime = seekBar.getProgress();
							long nCurTime = VideoPlayBackActivity.this.mSeekBarStart
									+ nPassTime;
							long nSeekTime = VideoPlayBackActivity.this
									.getSeekTime(nCurTime);
							final AVP_Time seekTime = ProtocolDefine
									.getAV_Time(nSeekTime);
							DialogHelper.instance().showProgressDialog(VideoPlayBackActivity.this,false);
							// The seek runs as the open thread, so clear() waits for it before closing.
							VideoPlayBackActivity.this.mOpenThread = new Thread() {
								public void run() {
									// The close here posts no CLOSE_SUCCESS, so the seek bar keeps
									// its clips; the new stream runs from the seek time to the old
									// mEndTime.
									AVPlatformSDK
											.closePlayBack(VideoPlayBackActivity.this.mPlayBackHandle);
									VideoPlayBackActivity.this.mPlayBackHandle = null;
									boolean retValue = VideoPlayBackActivity.this
											.openPlayBack(seekTime,VideoPlayBackActivity.this.mEndTime);
									DialogHelper.instance()
											.dismissProgressDialog();

									// mbTrackSeekbar is cleared once the reopen is over. Until
									// then, onPlayPosition does not move the thumb.
									VideoPlayBackActivity.this.mbTrackSeekbar = false;
									if (retValue) {
										VideoPlayBackActivity.this.mHandler.sendEmptyMessage(PLAYBACK);
									}
								}
							};
							VideoPlayBackActivity.this.mOpenThread.start();
							// The popup closes at once on the UI thread while the reopen goes on
							// in the background.
							VideoPlayBackActivity.this.mPopupWindow.dismiss();
						}
					}

					public void onStartTrackingTouch(DateSeekBar seekBar,
							float xPosition, float yPosition) {
						if (VideoPlayBackActivity.this.mPlayBackHandle != null) {
							VideoPlayBackActivity.this.mbTrackSeekbar = true;
							seekBar.getLocationOnScreen(this.location);
							// The bubble drawable is measured only on the first drag.
							if (this.popHalfHeight == 0) {
								Drawable d = VideoPlayBackActivity.this
										.getResources().getDrawable(
												R.drawable.pb_curtime_bg);
								this.popHalfWidth = (d.getIntrinsicWidth() / 2);
								this.popHalfHeight = (d.getIntrinsicHeight() / 2);
							}
							seekBar.getLocationOnScreen(this.location);
							// Centers the bubble on the touch in screen coordinates: a touch at
							// 200 on a bar at screen x 30 with a half width of 40 gives 190.
							int x = (int) xPosition + this.location[0]
									- this.popHalfWidth;
							this.y = (int) (this.location[1] - yPosition / 6.0F
									- this.popHalfHeight - 26.0F);
							VideoPlayBackActivity.this.mPopupWindow
									.showAtLocation(VideoPlayBackActivity.this.mRootView,
											Gravity.LEFT | Gravity.TOP, x, this.y);
						}
					}

					public void onProgressChanged(DateSeekBar seekBar,
							float xPosition, float yPosition) {
						if (VideoPlayBackActivity.this.mPlayBackHandle != null) {
							int x = (int) xPosition + this.location[0]
									- this.popHalfWidth;

							long nPassTime = seekBar.getProgress();
							long nCurTime = VideoPlayBackActivity.this.mSeekBarStart
									+ nPassTime;
							AVP_Time curTime = ProtocolDefine
									.getAV_Time(nCurTime);

							// Shows the time under the finger, e.g. 52200 seconds after midnight
							// reads 14:30:00.
							String msg = String
									.format("%02d:%02d:%02d", curTime.nHour,
											curTime.nMinute, curTime.nSecond);
							VideoPlayBackActivity.this.mCurrentTimeText
									.setText(msg);

							// Negative width and height leave the popup's size as it is, so only
							// its position changes.
							VideoPlayBackActivity.this.mPopupWindow.update(x,
									this.y, -1, -1);
						}
					}
				});
		this.mCurrentTimeText = new TextView(getApplicationContext());
		this.mCurrentTimeText.setBackgroundResource(R.drawable.pb_curtime_bg);
		this.mCurrentTimeText.setGravity(Gravity.CENTER);
		this.mCurrentTimeText.setPadding(0, 0, 0, 20);
		this.mCurrentTimeText.setText("00:00:00");
		this.mCurrentTimeText.setTextColor(Color.WHITE);

		// The popup is sized to the time text.
		this.mPopupWindow = new PopupWindow(this.mCurrentTimeText,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.mPopupWindow.setOutsideTouchable(true);
	}

	private void initGallery() {
		this.mGalleryLayout = findViewById(R.id.video_pd_gallery_layout);

		View galleryControl = findViewById(R.id.video_pd_gallery_control);
		// Toggles the bottom area between the seek bar and the channel gallery, switching the
		// arrow image to match.
		galleryControl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (VideoPlayBackActivity.this.mGallery.getVisibility() == View.VISIBLE) {
					VideoPlayBackActivity.this.mSeekBar.setVisibility(View.VISIBLE);
					VideoPlayBackActivity.this.mGallery.setVisibility(View.GONE);
					v.setBackgroundResource(R.drawable.gallery_up);
					VideoPlayBackActivity.this.mRootView.setBackgroundResource(0);
					VideoPlayBackActivity.this.mRootView.setBackgroundResource(R.drawable.video_bg);
					VideoPlayBackActivity.this.mRootView.invalidate();
				} else {
					VideoPlayBackActivity.this.mSeekBar.setVisibility(View.GONE);
					VideoPlayBackActivity.this.mGallery.setVisibility(View.VISIBLE);
					v.setBackgroundResource(R.drawable.gallery_down);
				}
			}
		});
		this.mGallery = ((Gallery) findViewById(R.id.video_pd_gallery));
		this.mAdapter = new GalleryAdapter(getApplicationContext(),
				this.mChannelList, ((App) getApplication()).getCachePath());
		this.mAdapter.setSelectPosition(this.mPosition);
		this.mGallery.setAdapter(this.mAdapter);
		this.mGallery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ChannelInfo info = VideoPlayBackActivity.this.mChannelList
								.get(position);
						// Offline channels only raise a toast; other channels go through
						// openCamera, and the adapter is redrawn to show the new selection.
						if (info.isOnline == 0) {
							DialogHelper.instance().showToast(VideoPlayBackActivity.this, R.string.service_error_DeviceNotOnline);
						} else {
							VideoPlayBackActivity.this.openCamera(position);
							VideoPlayBackActivity.this.mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	private void initMenu() {
		this.mMenuLayout = findViewById(R.id.video_pd_menu);

		TextView soundView = (TextView) findViewById(R.id.video_pd_menu_sound);
		soundView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoPlayBackActivity.this.changeSound((TextView) v);
			}
		});
		this.mControlView = ((TextView) findViewById(R.id.video_pd_menu_control));
		this.mControlView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Last-hour mode with no open stream: when Utils.checkTraffic returns true the
				// user must confirm in a dialog before playLastHour runs; otherwise it plays at
				// once.
				if (VideoPlayBackActivity.this.mCurrentVideoInOneHour) {
					if (VideoPlayBackActivity.this.mPlayBackHandle == null) {
						if (Utils.checkTraffic(VideoPlayBackActivity.this)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayBackActivity.this);
							VideoPlayBackActivity.this.alertDialog = builder.create();
							// The dialog is shown first and its content view set after, from the
							// traffic_alarm layout.
							VideoPlayBackActivity.this.alertDialog.show();
							VideoPlayBackActivity.this.alertDialog.setCanceledOnTouchOutside(false);
							View view = View.inflate(VideoPlayBackActivity.this.getApplicationContext(), R.layout.traffic_alarm, null);
							View continueView = view.findViewById(R.id.traffic_alarm_continue);
							continueView.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											VideoPlayBackActivity.this.dismissDialog(VideoPlayBackActivity.this.alertDialog);
											VideoPlayBackActivity.this.playLastHour();
										}
									});
							View cancelView = view.findViewById(R.id.traffic_alarm_cancel);
							cancelView.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											VideoPlayBackActivity.this.dismissDialog(VideoPlayBackActivity.this.alertDialog);
										}
									});
							VideoPlayBackActivity.this.alertDialog.setContentView(view);
						} else {
							VideoPlayBackActivity.this.playLastHour();
						}
					} else {
						// With an open stream the button toggles pause in both modes.
						VideoPlayBackActivity.this.pause(VideoPlayBackActivity.this.mControlView);
					}
				} else {
					if (VideoPlayBackActivity.this.mPlayBackHandle == null) {
						// Calendar mode with no stream reopens the last tried range, or shows the
						// failure toast when none was tried.
						if(oldStartTime != null && oldEndTime != null){
							// This open runs on the open thread, as in openVideo, and a tap while
							// it runs is dropped.
							if ((mOpenThread == null) || (!mOpenThread.isAlive())) {
								mOpenThread = new Thread() {
									public void run() {
										boolean retValue = VideoPlayBackActivity.this.openPlayBack(
												oldStartTime, oldEndTime);
										if (!retValue) {
											VideoPlayBackActivity.this.mHandler.sendEmptyMessage(PLAY_FAILED);
										}
									}
								};
								mOpenThread.start();
							}
						}else{
							VideoPlayBackActivity.this.mHandler.sendEmptyMessage(PLAY_FAILED);
						}
					} else {
						VideoPlayBackActivity.this.pause(VideoPlayBackActivity.this.mControlView);
					}
				}
			}
		});
		View capture = findViewById(R.id.video_pd_menu_snapshot);
		capture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoPlayBackActivity.this.capture();
			}
		});
	}

	/**
	 * Works out the video area's size. Portrait 720x1280 at density 2 gives height 720 - 40*2 =
	 * 640; the ratio 0.5625 is not above 0.6, so 640 stays. 800x1280 has a ratio of 0.625, so the
	 * height becomes 1280 * 0.48 = 614. Landscape uses the whole screen.
	 */
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mDensity = dm.density;

		this.mIsPortrait = (screenWidth <= screenHeight);

		// Screens below 480x800 in either orientation take 47 dp instead of 40.
		if (((screenWidth < 480) && (screenHeight < 800))
				|| ((screenWidth < 800) && (screenHeight < 480))) {
			this.mLowSizeHeight = 47;
		}
		if (this.mIsPortrait) {
			this.mSurfaceRootWidth = screenWidth;
			this.mSurfaceRootHeight = ((int) (this.mSurfaceRootWidth - this.mLowSizeHeight
					* this.mDensity));
			if ((float) screenWidth / screenHeight > 0.6F)
				this.mSurfaceRootHeight = ((int) (screenHeight * 0.48D));
		} else {
			this.mSurfaceRootWidth = screenWidth;
			this.mSurfaceRootHeight = screenHeight;
		}
	}

	private void resetSurfaceViewSize() {
		RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) this.mWindow.surfaceRoot
				.getLayoutParams();
		rootParams.width = this.mSurfaceRootWidth;
		rootParams.height = this.mSurfaceRootHeight;
		this.mWindow.surfaceRoot.setLayoutParams(rootParams);
		if (this.mIsPortrait) {
			// In portrait the surface fills the root apart from the text strip underneath; in
			// landscape it fills the whole root.
			int surfaceWidth = rootParams.width;
			int surfaceHeight = rootParams.height - this.mTextHeight;
			FrameLayout.LayoutParams params = 
					(FrameLayout.LayoutParams) this.mWindow.surfaceView
					.getLayoutParams();
			params.width = surfaceWidth;
			params.height = surfaceHeight;
			this.mWindow.surfaceView.setLayoutParams(params);
		} else {
			FrameLayout.LayoutParams params = 
					(FrameLayout.LayoutParams) this.mWindow.surfaceView
					.getLayoutParams();
			params.width = this.mSurfaceRootWidth;
			params.height = this.mSurfaceRootHeight;
			this.mWindow.surfaceView.setLayoutParams(params);
		}
	}

	/**
	 * Full screen for landscape: every control is hidden and the video area is resized to the
	 * screen.
	 */
	private void getWidthScreen() {
		Utils.setFullScreen(this);
		this.mTitleLayout.setVisibility(View.GONE);
		this.mGalleryLayout.setVisibility(View.GONE);
		this.mMenuLayout.setVisibility(View.GONE);
		this.mSeekBar.setVisibility(View.GONE);
		this.mWindow.surfaceTextLayout.setVisibility(View.GONE);
		getSurfaceSize();
		resetSurfaceViewSize();
	}

	/**
	 * Leaves full screen and brings the controls back, then resizes for portrait.
	 */
	private void getHeightScreen() {
		Utils.quitFullScreen(this);
		this.mTitleLayout.setVisibility(View.VISIBLE);
		this.mGalleryLayout.setVisibility(View.VISIBLE);
		this.mMenuLayout.setVisibility(View.VISIBLE);
		this.mSeekBar.setVisibility(View.VISIBLE);
		this.mWindow.surfaceTextLayout.setVisibility(View.VISIBLE);
		getSurfaceSize();
		resetSurfaceViewSize();
	}

	private void openCamera(int position) {
		// Acts when another channel is picked, when the handler is gone, or when no stream is
		// open; tapping the playing channel again does nothing.
		if ((position != this.mPosition)
				|| (this.mHandler == null)
				|| (this.mPlayBackHandle == null)) {
			// The current stream is closed first, and the server, device and channel fields then
			// point at the chosen channel.
			closeVideo();
			this.mCurrentChannel = this.mChannelList.get(position);
			DeviceInfo info = UserInfoHelper.getInstance().getDevice(
					this.mCurrentChannel.deviceCode);
			if (info != null) {
				this.mServer_Addr = info.DMSIp;
				this.mServer_Port = info.DMSPort;
				this.mDeviceID = info.deviceCode;
				this.mChannel = this.mCurrentChannel.num;
			}
			this.mPosition = position;
			this.mAdapter.setSelectPosition(this.mPosition);

			String curScene = Utils.getDeviceCurrentScene(info);
			// Devices whose current scene is "private" only get a toast; others open the calendar,
			// and playback starts from its result.
			if (curScene.equals("private")) {
				DialogHelper.instance().showToast(this,
						R.string.cannot_watch_video_in_private_period);
			} else {
				Intent i = new Intent(this, VideoCalendarActivity.class);
				i.putExtra("devicecode", this.mDeviceID);
				i.putExtra("channelId", this.mChannel);
				startActivityForResult(i, OPEN_DATE);
			}
		}
	}

	/**
	 * Unlike close(), this keeps mStartTime and mEndTime; CLOSE_SUCCESS resets the seek bar and
	 * button.
	 */
	private void closeVideo() {
		stopFlowTask();
		if (this.mPlayBackHandle != null) {
			boolean closed = AVPlatformSDK.closePlayBack(this.mPlayBackHandle);
			if (!closed) {
				this.mDialogHelper.showToast(this, R.string.vpba_close_fail);
			}
			this.mPlayBackHandle = null;

			this.mHandler.sendEmptyMessage(CLOSE_SUCCESS);
		}
	}

	private void openVideo(final AVP_Time startTime, final AVP_Time endTime) {
		// A request while an open thread is still alive is dropped; a finished thread is joined
		// and cleared by cancelThread.
		if ((this.mOpenThread == null) || (!this.mOpenThread.isAlive())) {
			cancelThread();

			boolean open = this.mDialogHelper.showProgressDialog(this, false);
			// The thread starts only when DialogHelper reports the progress dialog was shown; the
			// thread dismisses it when done.
			if (open) {
				this.mOpenThread = new Thread() {
					public void run() {
						boolean play = VideoPlayBackActivity.this.play(
								startTime, endTime);
						if (play) {
							VideoPlayBackActivity.this.mHandler
									.sendEmptyMessage(PLAY_SUCCESS);
						}
						VideoPlayBackActivity.this.mDialogHelper
								.dismissProgressDialog();
					}
				};
				this.mOpenThread.start();
			}
		}
	}

	/**
	 * Runs on the open thread. Records 08:00 to 08:30 and 09:10 to 10:00 give a stream from 08:00
	 * to 10:00.
	 */
	private boolean play(AVP_Time startTime, AVP_Time endTime) {
		// Any open stream is closed before the new query, so the old handle is released first.
		close();
		boolean retValue = queryRecord(0, startTime, endTime);
		if (!retValue) {
			return false;
		}
		this.mStartTime = this.mPlayBackList.get(0).startTime;
		this.mEndTime = this.mPlayBackList
				.get(this.mPlayBackList.size() - 1).endTime;
		retValue = openPlayBack(this.mStartTime, this.mEndTime);
		if (!retValue) {
			// A failed query already showed its own toast inside queryRecord; a failed open
			// reports here.
			this.mHandler.sendEmptyMessage(PLAY_FAILED);
			return false;
		}
		return true;
	}

	private boolean queryRecord(int mode, AVP_Time startTime, AVP_Time endTime) {
		AVP_IN_QueryRecord inParam = new AVP_IN_QueryRecord();
		inParam.serverAddr = this.mServer_Addr;
		inParam.serverPort = this.mServer_Port;
		inParam.deviceID = this.mDeviceID;
		inParam.channelID = this.mChannel;
		inParam.startTime = startTime;
		inParam.endTime = endTime;
		inParam.timeout = 5000;

		AVP_OUT_QueryRecord outParam = new AVP_OUT_QueryRecord();
		// Returns true only with a non-empty record list; on failure or an empty list it shows a
		// toast and keeps the previous mPlayBackList.
		boolean query = AVPlatformSDK.getRecordList(inParam, outParam);
		if (!query)
			this.mDialogHelper.showToast(this, R.string.realplay_failed);
		else if (outParam.recordInfos.isEmpty())
			this.mDialogHelper.showToast(this, R.string.pb_no_record);
		else {
			this.mPlayBackList = outParam.recordInfos;
			return true;
		}
		return false;
	}

	private boolean openPlayBack(AVP_Time startTime, AVP_Time endTime) {
		// Stored before the open so a failed attempt can be retried from the control button.
		this.oldStartTime = startTime;
		this.oldEndTime = endTime;
		AVP_IN_OpenPlayback openinParam = new AVP_IN_OpenPlayback();
		openinParam.serverAddr = this.mServer_Addr;
		openinParam.serverPort = this.mServer_Port;
		openinParam.deviceID = this.mDeviceID;
		openinParam.channelID = this.mChannel;
		openinParam.isEncrypt = this.isEncrypt;
		openinParam.playListener = this;
		openinParam.playView = ((IPlayView) this.mWindow.surfaceView);
		openinParam.startTime = startTime;
		openinParam.endTime = endTime;
		openinParam.timeout = 5000;
		// The p2p type comes from the cached device entry for mDeviceID.
		openinParam.p2pType = UserInfoHelper.getInstance().getDevice(this.mDeviceID).p2pType;

		AVP_OUT_OpenPlayBack openOutParam = new AVP_OUT_OpenPlayBack();
		boolean open = AVPlatformSDK.openPlayBack(openinParam, openOutParam);

		// On success the handle is kept, PLAY_SUCCESS is posted, and the flow timer restarts from
		// zero.
		if (open) {
			this.mPlayBackHandle = openOutParam.playbackHandle;
			this.mHandler.sendEmptyMessage(PLAY_SUCCESS);

			startFlowTask();
		}

		// Sound chosen while a previous stream played is carried to the new one.
		if (open && this.mIsSoundOn) {
			
			AVPlatformSDK.openAudio(this.mPlayBackHandle);
		}
		return open;
	}

	private boolean pause(TextView view) {
		// The label shows what the next tap will do: pausing shows play, resuming shows pause.
		// mPause is flipped before the request, and the SDK's result is returned.
		if (this.mPlayBackHandle != null) {
			if (!this.mPause) {
				view.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.menu_play, 0, 0);
				view.setText(R.string.video_menu_play);
			}

			else {
				view.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.menu_pause, 0, 0);
				view.setText(R.string.video_menu_pause);
			}

			AVP_IN_Pause inParam = new AVP_IN_Pause();
			AVP_OUT_Pause outParam = new AVP_OUT_Pause();
			this.mPause = (!this.mPause);
			inParam.isPause = this.mPause;
			return AVPlatformSDK.pause(this.mPlayBackHandle, inParam, outParam);
		}

		return false;
	}

	/**
	 * It is a no-op apart from stopping the flow timer when no stream is open. CLOSE_SUCCESS
	 * clears the seek bar's clips and resets the control button.
	 */
	private void close() {
		stopFlowTask();
		if (this.mPlayBackHandle != null) {
			boolean closed = AVPlatformSDK.closePlayBack(this.mPlayBackHandle);
			if (!closed) {
				this.mDialogHelper.showToast(this, R.string.vpba_close_fail);
			}
			this.mPlayBackHandle = null;

			this.mStartTime = null;
			this.mEndTime = null;
			this.mHandler.sendEmptyMessage(CLOSE_SUCCESS);
		}
	}

	/**
	 * Does nothing without a stream, so mIsSoundOn only changes while one is open; openPlayBack
	 * and onResume apply it later.
	 */
	private void changeSound(TextView soundView) {
		if (this.mPlayBackHandle != null) {
			if (this.mIsSoundOn) {
				AVPlatformSDK.closeAudio(this.mPlayBackHandle);
				soundView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.menu_soundoff, 0, 0);
				this.mIsSoundOn = false;
			} else {
				AVPlatformSDK.openAudio(this.mPlayBackHandle);
				soundView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.menu_soundon, 0, 0);
				this.mIsSoundOn = true;
			}
		}
	}

	private void capture() {
		// Needs an open stream and bPlaying, which onResolutionChanged sets on the first frame
		// size report.
		if ((this.mPlayBackHandle != null) && (this.mWindow.bPlaying)) {
			long time;
			// The first snapshot only records its time; later taps within 1000 ms of the last
			// accepted one are dropped.
			if (this.mLastCaptureTime == 0L)
				this.mLastCaptureTime = System.currentTimeMillis();
			else {
				time = System.currentTimeMillis();
				if (time - this.mLastCaptureTime < 1000L) {
					return;
				}

				this.mLastCaptureTime = System.currentTimeMillis();
			}

			// The broadcast goes out before the storage checks, so it is sent even when no picture
			// is saved.
			sendBroadcast();

			String sdcard = Environment.getExternalStorageState();
			if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {
				DialogHelper.instance().showToast(this,
						R.string.common_msg_no_sdcard);
				return;
			}
			if (!Utils.checkSDCard()) {
				DialogHelper.instance().showToast(this,
						R.string.common_msg_sdcard_full);
				return;
			}
			// The picture path is built from the package name and the current channel's name.
			String filePath = Utils.getCapturePath(getApplicationInfo().packageName, 0,this.mCurrentChannel.name);

			AVP_IN_SnapLocalPicture inParam = new AVP_IN_SnapLocalPicture();
			inParam.savePath = filePath;
			inParam.quality = 100;
			AVP_OUT_SnapLocalPicture outParam = new AVP_OUT_SnapLocalPicture();
			boolean snapshot = AVPlatformSDK.snapLocalPicture(
					this.mPlayBackHandle, inParam, outParam);
			// The capture sound plays only when the SDK reports a saved picture.
			if (snapshot)
				this.mMusicCapture.playSound(0, 0);
		}
	}

	private boolean startFlowTask() {
		// When cancelling the previous task reports false, no new timer is started and false is
		// returned.
		if (!stopFlowTask()) {
			if (App.DEBUG_MODE) {
				this.mDialogHelper.showToast(this,
						R.string.vpba_close_timer_fail);
			}
			return false;
		}

		this.mFlowTimer = new Timer();
		this.mFlowTask = new FreshTimerTask(FLOW_REFRESH);
		// The first run is immediate and later runs come every 1000 ms; each run posts
		// FLOW_REFRESH.
		this.mFlowTimer.scheduleAtFixedRate(this.mFlowTask, 0L, 1000L);
		return true;
	}

	private boolean stopFlowTask() {
		boolean stop = true;
		// The counters are zeroed on every stop, so each stream's totals start from zero.
		this.mTotalFlow = 0L;
		this.mCurrentFlow = 0L;

		if (this.mFlowTask != null) {
			stop = this.mFlowTask.cancel();
			this.mFlowTask = null;
		}
		if (this.mFlowTimer != null) {
			this.mFlowTimer.cancel();
			this.mFlowTimer = null;
		}
		return stop;
	}

	// Moves a requested seek position onto a recorded segment: before the first
	// record it snaps to its start, inside a gap to the next record's start.
	private long getSeekTime(long userSeek) {
		long seekTime = userSeek;
		if (this.mPlayBackList.get(0).startTimeSeconds > userSeek) {
			seekTime = this.mPlayBackList.get(0).startTimeSeconds;
		} else if (this.mPlayBackList.get(this.mPlayBackList
				.size() - 1).endTimeSeconds >= userSeek) {
			for (RecordFileInfo rfiTmp : this.mPlayBackList) {
				long start = rfiTmp.startTimeSeconds;
				long end = rfiTmp.endTimeSeconds;
				if ((userSeek >= start) && (userSeek <= end)) {
					seekTime = userSeek;
					break;
				}if (start > userSeek) {
					seekTime = start;
					break;
				}

			}

		} else {
			// A seek past the last record's end goes to that record's start.
			seekTime = this.mPlayBackList.get(this.mPlayBackList
					.size() - 1).startTimeSeconds;
		}

		return seekTime;
	}

	private void sendBroadcast() {
		// Sent on each accepted snapshot tap with the App.ACTION_INTENT_CAPTURE action.
		Intent intent = new Intent(App.ACTION_INTENT_CAPTURE);
		sendBroadcast(intent);
	}

	private void cancelThread() {
		if (this.mOpenThread != null) {
			try {
				// Blocks the calling thread until the open or seek thread ends; when interrupted
				// the field stays set.
				this.mOpenThread.join();
				this.mOpenThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissDialog(Dialog dialog) {
		// Null and already hidden dialogs are ignored.
		if ((dialog != null) && (dialog.isShowing()))
			dialog.dismiss();
	}

	private void clear() {
		dismissDialog(this.mFlowDialog);
		DialogHelper.instance().dismissProgressDialog();
		// The open thread is joined before close() so it can't open a stream after the close.
		cancelThread();
		close();
		// Queued messages are removed and the handler is set to null; FreshTimerTask checks for
		// null, so a late timer run posts nothing.
		if (this.mHandler != null) {
			this.mHandler.removeMessages(CLOSE_SUCCESS);
			this.mHandler.removeMessages(PLAY_SUCCESS);
			this.mHandler.removeMessages(DOWNLOAD_FINISH);
			this.mHandler.removeMessages(DISCONNECT);
			this.mHandler.removeMessages(PLAY_FAILED);
			this.mHandler = null;
		}
		// Logs out of the SDK and releases the play view; the activity can't play again after
		// this.
		AVPlatformSDK.logout(true);

		((IPlayView) this.mWindow.surfaceView).uninit();
		this.mWindow.surfaceView.setVisibility(View.GONE);
	}

	private void exit() {
		clear();
		finish();
	}

	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
	}

	public void onPlayDisConnect(AVPHandle mediaHandle) {
		// The handler closes the stream and shows the disconnect toast on the UI thread.
		this.mHandler.sendEmptyMessage(DISCONNECT);
	}

	public void onUnSupportSolution(AVPHandle mediaHandle, int width, int height) {
	}

	public void onMediaData(AVPHandle mediaHandle, byte[] data, int offset,
			int length) {
		// Adds the callback's length minus offset to the byte count that FLOW_REFRESH reads.
		this.mTotalFlow += (length - offset);
	}

	public void onPlayPosition(AVPHandle mediaHandle, PlayPosInfo playPosInfo) {
		// At or past mEndTime the stream is closed on the UI thread. Otherwise the thumb moves
		// unless a drag or seek is under way: 14:30:10 on the played day puts it at 52210.
		if (ProtocolDefine.timeCmp(playPosInfo.currentTime, this.mEndTime) >= 0)
			runOnUiThread(new Runnable() {
				public void run() {
					VideoPlayBackActivity.this.closeVideo();
				}
			});
		else if (!this.mbTrackSeekbar) {
			long current = ProtocolDefine.getSeconds(playPosInfo.currentTime);
			final long ext = current - this.mSeekBarStart;
			runOnUiThread(new Runnable() {
				public void run() {
					VideoPlayBackActivity.this.mSeekBar.setProgress(ext);
				}
			});
		}
	}

	public void onResolutionChanged(AVPHandle mediaHandle, int width, int height) {
		// The first frame size report marks the video as playing, which capture() checks.
		if (!this.mWindow.bPlaying)
			this.mWindow.bPlaying = true;
	}

	/**
	 * Runs on the Timer's thread and posts its message code to mHandler, so the UI work happens on
	 * the UI thread.
	 */
	class FreshTimerTask extends TimerTask {
		private int mWhat;

		public FreshTimerTask(int what) {
			this.mWhat = what;
		}

		public void run() {
			if (VideoPlayBackActivity.this.mHandler != null) {
				Message m = VideoPlayBackActivity.this.mHandler
						.obtainMessage();
				m.what = this.mWhat;
				VideoPlayBackActivity.this.mHandler.sendMessage(m);
			}
		}
	}

	/**
	 * Nothing happens here; the end of playback is caught in onPlayPosition.
	 */
	public void onPlaybackFinish(AVPHandle mediaHandle) {
	}

}
