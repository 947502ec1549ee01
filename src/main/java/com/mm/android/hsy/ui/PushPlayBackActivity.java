/*
 * Shows a pushed alarm either as its picture or as a short recorded clip around the alarm time.
 * initData reads the device, channel and alarm type from the launching intent, initUI builds the
 * views, and showImage loads the picture, first looking up its URL by message id when one is
 * given. The title's right button switches to showRecord, whose path runs openPush, openVideo
 * (traffic-limit check), playVideo and, on mOpenThread, play: query the records, pick a segment
 * with getPushTime, then openPlayBack. Worker threads and SDK callbacks hand view changes to
 * mHandler or runOnUiThread, and a timer posts FLOW_REFRESH each second for the traffic text.
 * clear() on destroy joins the open thread, closes playback and logs out of the SDK.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.PushSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the play view listener and as the playback listener handed to the SDK in openPlayBack;
 * its callbacks touch views only through mHandler or runOnUiThread.
 */
public class PushPlayBackActivity extends BaseFragmentActivity implements
        IViewListener, IAVPPlayListener {

	/**
	 * Screen density from DisplayMetrics, used in getSurfaceSize to turn mLowSizeHeight into
	 * pixels.
	 */
	private float mDensity = 1;
	/**
	 * Menu allowance in density-independent units, subtracted from the portrait surface height;
	 * getSurfaceSize raises it to 47 on screens smaller than 480x800.
	 */
	private int mLowSizeHeight = 40;
	/**
	 * Height in pixels of the traffic text strip; initData overwrites this default from a
	 * dimension resource, and resetSurfaceViewSize subtracts it from the surface in portrait.
	 */
	private int mTextHeight = 30;
	private DialogHelper mDialogHelper;
	private int mSurfaceRootWidth, mSurfaceRootHeight; //视频显示窗口宽高
	private Window_module mWindow;	//调用SDK的结构体
	private boolean mIsPortrait = true;		//判断横竖屏
	private MusicTool mMusicCapture;		//抓图声音
	/**
	 * Last picture loaded for the alarm; CLOSE_SUCCESS and REFRESH_IMAGE put it back as the
	 * surface background.
	 */
	private BitmapDrawable mDrawable;
	/**
	 * True while playback is paused; CLOSE_SUCCESS resets it, and OPENVIDEOBACK consults it after
	 * a seek reopens the stream.
	 */
	private boolean mPause;			//暂停参数
	private View mMenuLayout,mTitleLayout;	//菜单信息
	private PushSeekBar mVideoSeekBar;		//播放进度条
	private TextView mControlView;  //播放暂停控件
	private boolean mIsSoundOn = false;			//声音开关状态
	private boolean mIsFirst = true;			//判断告警是否第一次触发
	private ImageView mRightBtn;	//图像视频切换

    // 推送传来的告警信息，包括 时间、设备、通道、类型 等等，若是图像告警则显示图片，若是视频数据，则启动视频业务
    private AVP_Time mStartTime;			//开始时间
	/**
	 * End of the segment being played; onPlayPosition closes playback once the reported position
	 * reaches it, and getPushTime stretches it by 10 seconds when it equals the start.
	 */
	private AVP_Time mEndTime;			//结束时间
    /**
     * Alarm moment built in openPush from the intent's time extra; getPushTime compares record
     * segments against it in seconds.
     */
    private AVP_Time mPushTime;			//告警时间
	/**
	 * Index into mAlarmType for the title and the picture viewer, and mapped by getRecordType to
	 * the queried record type: 0 gives 2, 1 gives 3, any other value gives 2.
	 */
	private int mPushType;			//告警类型（根据这个数值去显示不同的信息）

	/**
	 * Device code, DMS address and port are copied from the DeviceInfo in initData; they stay null
	 * or zero when that lookup returns null.
	 */
	private String mDeviceID;  //服务器返回的 设备号
	/**
	 * Channel index after clamping the num extra into the device's channel list; passed as the
	 * channel id to both the query and the open.
	 */
	private int mChannel;		//通道号
	private String mServer_Addr;		//地址
	private int mServer_Port;		//端口

    //告警的图像地址
    private String mUrl;

    //当前通道信息
    private ChannelInfo mCurrentChannel;
    //打开视频的线程
    private Thread mOpenThread;
    //录像回放句柄
    private AVPHandle mPlayBackHandle;
    //查询录像返回的列表
    private List<RecordFileInfo> mPlayBackList;
    //录像查询超时时间
    private static final int mTimeOut = 5000;

    /**
     * Traffic-limit warning built in openVideo; dismissDialog closes it and drops the reference.
     */
    private AlertDialog mFlowDialog;

	/**
	 * Set when a drag starts while a stream is open and cleared by the seek thread after
	 * reopening; onPlayPosition skips progress updates while it is true so the thumb is not pulled
	 * back mid-drag.
	 */
	private boolean mIsTouchSeekBar = false;//判断进度条是否被触摸
	
    /**
     * True while the recording view is shown instead of the picture; the title button, the surface
     * tap and the portrait layout all branch on it.
     */
    private boolean mIsRecord = false;
	
    /**
     * Seconds before and after the alarm that openPush asks to play: an alarm at 12:00:00 gives a
     * query window of 11:59:55 to 12:01:00.
     */
    private int mPushPreTime = 5;
	private int mPushNextTime = 60;
	
	/**
	 * Timer and task that post FLOW_REFRESH each second while a stream is open; startFlowTask and
	 * stopFlowTask replace and cancel them together.
	 */
	private Timer mFlowTimer;
	private TimerTask mFlowTask;
	/**
	 * Time in ms of the last accepted snapshot; zero means none yet, and capture ignores taps less
	 * than 1000 ms after it.
	 */
	private long mStartRecordTime = 0l;
	/**
	 * Bytes received since the stream opened, added to by onMediaData and read by the handler;
	 * volatile, so writes from the callback are visible to the handler's reads.
	 */
	private volatile long mTotalFlow;// 总流量
	/**
	 * Value of mTotalFlow at the previous FLOW_REFRESH tick, so the difference is the bytes
	 * received in the last second.
	 */
	private long mCurrentFlow;// 上次统计时的流量
	private String mAlarmType[];
	/**
	 * Ring of the last four per-second byte deltas, averaged by FLOW_REFRESH into the K/S figure.
	 */
	private long mFlowArray[] = new long[4];// 流量数据队列，只保留4个

	/**
	 * Message codes for mHandler: FLOW_REFRESH comes from FreshTimerTask, PLAY_SUCCESS,
	 * PLAY_FAILED, CLOSE_SUCCESS and OPENVIDEOBACK from the playback paths, DISCONNECT from
	 * onPlayDisConnect.
	 */
	private static final int PLAY_SUCCESS = 100;
	private static final int CLOSE_SUCCESS = 101;
	private static final int DOWNLOAD_FINISH = 102;
	private static final int DISCONNECT = 103;
	private static final int PLAY_FAILED = 104;
	private static final int FLOW_REFRESH = 107;
	private static final int REFRESH_IMAGE = 108;
	private static final int OPENVIDEOBACK = 109;

	/**
	 * Built during construction on the main thread, so it runs on the main looper and applies
	 * every view change requested from worker threads and callbacks. clear() sets it to null,
	 * which FreshTimerTask and the seek thread check before posting.
	 */
	private Handler mHandler = new Handler() {
		// Counts FLOW_REFRESH ticks; its remainder by four picks the ring slot to overwrite.
		int flowIndex = 0;

		public void handleMessage(Message msg) {
			String flow = getString(R.string.video_flow_count);
			String speed = getString(R.string.video_flow_speed);
			switch (msg.what) {
			case PLAY_SUCCESS:
				// Drop the placeholder background so the rendered video shows, then size the seek
				// bar to the chosen segment.
				mWindow.surfaceView.setBackgroundResource(0);
				mVideoSeekBar.setTime(mStartTime, mEndTime);

				mControlView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_pause, 0, 0);
				mControlView.setText(R.string.video_menu_pause);
				break;

			case CLOSE_SUCCESS:
				// Forget the segment and the record list so the next play starts from a fresh
				// query, and restore the picture as background with zeroed traffic text.
				mPlayBackList = null;
				mStartTime = null;
				mEndTime = null;
				mVideoSeekBar.clear();
				
				mWindow.surfaceView.setBackgroundDrawable(mDrawable);
				mWindow.close();
				mWindow.surfaceText.setText(flow + " 0 M" + "    " + speed
						+ " 0 K/S");
				mControlView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_play, 0, 0);
				mControlView.setText(R.string.video_menu_play);

				mPause = false;
				break;

			case DISCONNECT:
				// Connection lost: close playback, show the normal background and tell the user
				// playback finished.
				closeVideo();
				mWindow.surfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
				mDialogHelper.showToast(PushPlayBackActivity.this, R.string.playback_finish);
				break;

			case PLAY_FAILED:
				// A non-null list means a query found records, so the failure came from opening;
				// otherwise the toast reports that no recording was found.
				if (mPlayBackList != null) {
					mDialogHelper.showToast(PushPlayBackActivity.this, R.string.realplay_failed);
				} 
				else {
					mDialogHelper.showToast(PushPlayBackActivity.this, R.string.pb_no_record);
				}
				break;

			case FLOW_REFRESH:
				// 计算平均值
				String total = String.format(flow + " %.2f", mTotalFlow / 1024f / 1024f)
						+ " M";
				// Example: totals of 3,145,728 then 3,350,528 bytes give a delta of 204,800; with
				// the four slots holding 204800, 102400, 0 and 0 the sum is 307200, and 307200 / 4
				// / 1024 shows 75 K/S, while the total shows 3.20 M.
				long currentFlow = mTotalFlow - mCurrentFlow;
				int currentSpeed;
				// stopFlowTask zeroes mTotalFlow and mCurrentFlow but not these slots or the
				// counter flowIndex, so readings just after a reopen still average in the previous
				// stream's deltas.
				mFlowArray[flowIndex % mFlowArray.length] = currentFlow;
				long flowSum = 0;
				for (int j = 0; j < mFlowArray.length; j++) {
					flowSum += mFlowArray[j];
				}
				currentSpeed = (int) (flowSum / mFlowArray.length / 1024f);
				String current = speed + currentSpeed + " K/S";
				// Remember this total so the next tick measures only the following second.
				mCurrentFlow = mTotalFlow;
				flowIndex++;

				mWindow.surfaceText.setText(total + "    " + current);
				break;
			case REFRESH_IMAGE:
				mWindow.surfaceView.setBackgroundDrawable(mDrawable);
				break;
				
			case OPENVIDEOBACK:
				// After a seek reopened the stream while paused, pause() flips mPause back to
				// false and sends isPause false, so the flag and the button agree with the freshly
				// opened stream, which plays.
				if(mPause){
					pause(mControlView);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_playback);

		initData();
		initUI();		//放在 initData 的后面，其中会需要一些数据初始化的参数
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Rendering and audio, switched off in onPause, come back here only when a handle exists;
        // audio is reopened only if the user had turned sound on.
        if(mPlayBackHandle != null) {
            AVPlatformSDK.enableRender(mPlayBackHandle, true);
            if (mIsSoundOn) {
                AVPlatformSDK.openAudio(mPlayBackHandle);
            }
        }
	}

	@Override
	protected void onPause() {
        if(mPlayBackHandle != null) {
            AVPlatformSDK.enableRender(mPlayBackHandle, false);
            if (mIsSoundOn) {
                AVPlatformSDK.closeAudio(mPlayBackHandle);
            }
        }
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (this.mIsFirst) {
			this.mIsFirst = false;
		}
	}

	//屏幕方向发生变化时响应接口
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hides every control and fills the screen; portrait restores them and re-hides
		// the playback controls in picture mode. Both recompute the surface size.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mIsPortrait = false;  //全屏
			getWidthScreen();
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.mIsPortrait = true;
			getHeightScreen();
		}
		super.onConfigurationChanged(newConfig);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		// clear() dismisses dialogs, waits for any open thread, closes playback, logs out of the
		// SDK and releases the play view before the activity goes away.
		clear();
		super.onDestroy();
	}

    /* 需要提前 获取 设备登录信息、推送 告警消息的通道名、告警类型、告警时间
     * 功能使用 1：是直接播放图片，这就需要 url 地址去 服务器下载下来；
     *        2：还是去服务器查询历史录像列表，找出和当前时间最接近的录像播放
    */
	private void initData() {
        mDialogHelper = DialogHelper.instance();
        //surfaceView高度
        mTextHeight = getResources().getDimensionPixelOffset(R.dimen.surface_text_height2);
        // Must run before initUI, whose resetSurfaceViewSize applies these sizes.
        getSurfaceSize();
        final Intent intent = getIntent();

        mUrl = intent.getStringExtra("url");
        String deviceId = intent.getStringExtra("deviceId");
        // Channel index; -1 when the extra is absent, which the clamp below turns into 0.
        int num = intent.getIntExtra("num", -1);
        DeviceInfo device = UserInfoHelper.getInstance().getDevice(deviceId);
        // When the device is not in the user's list, the server fields stay unset and
        // mCurrentChannel stays null.
        if(device != null)
        {
            mServer_Addr = device.DMSIp;
            mServer_Port = device.DMSPort;
            mDeviceID = device.deviceCode;
            // Clamp into the channel list: with 4 channels, 7 becomes 3 and -1 becomes 0.
            if (num < 0) {
                num = 0;
            } else if (num >= device.channelList.length) {
                num = device.channelList.length - 1;
            }
            mChannel = num;
            mCurrentChannel = device.channelList[num];
        }
        // Alarm type names; mPushType indexes this array in the title and the picture viewer, so
        // the type extra has to fall within its bounds.
        mAlarmType = Utils.getPushType(getApplicationContext());
        mPushType = getIntent().getIntExtra("type", 0);
        mMusicCapture = new MusicTool(this);
        // Slot 0 holds the click sound that capture() plays after a successful snapshot.
        mMusicCapture.SetRes(0, R.raw.capture);
	}

	//主要提供出播放组件Window 的布局填充
    private void initUI() {
        // Title, surface, seek bar and menu must exist before showImage, which hides the menu,
        // text strip and seek bar.
        initTitle();
        initSurfaceView();
        initSeekbar();
        initMenu();
        showImage();//根据传来的是直接播放图片，还是去服务器查历史录像了。
	}

	//初始化头部，增加点击返回
    private void initTitle() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.push_pd_title);
		TextView titleContent = (TextView) findViewById(R.id.title_center);

		titleContent.setText(mAlarmType[mPushType] );

		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});

        mRightBtn = (ImageView) findViewById(R.id.title_right);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setImageResource(R.drawable.title_alarm_image);
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles modes: from the recording back to the picture, or from the
                // picture to playback.
                if(mIsRecord) {

                    showImage();//切换回图片显示
                }else {

                    final DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceID);
                    // && binds tighter than ||, so playback is allowed for devices neither
                    // authorised nor shared to the user, or when the share list grants
                    // videoRecord; any other case gets the no-permission toast.
                    if (device != null && (!device.isAuthorizeToMe && !device.isShareToMe || device.shareFunction.contains("videoRecord"))) {
                        showRecord();
                    } else {
                        DialogHelper.instance().showToast(PushPlayBackActivity.this, R.string.common_msg_no_permission);
                    }
                }
            }
        });
	}

    //查询URl 地址，并且加载到 SurfaceView 上面
    private void showImage() {

        // Alarm message id; when present, the picture URL is looked up on the server before
        // anything is shown.
        final String id = getIntent().getStringExtra("id");
        if(id != null)
        {
            // The alarm record is fetched on a worker thread. Then the id is dropped and this runs
            // again to show the picture, unless the recording is shown by then.
            new Thread() {
                public void run() {
                    List<AlarmMessage> mTempList = null;
                    // Requests one message for this id with the current session; on a null or
                    // empty result mUrl keeps the intent's url extra.
                    mTempList = WebServiceHelper.getInstance().getAlarmMsgByRange(UserInfoHelper.getInstance().mSession, id, 1);
                    if (mTempList != null && !mTempList.isEmpty()) {
                        mUrl = mTempList.get(0).picUrl;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getIntent().removeExtra("id");
                            if (!mIsRecord) {
                                showImage();
                            }
                        }
                    });
                }
            }.start();
            return;
        }

        // Picture mode: hide the playback controls and show the video icon on the title button.
        mMenuLayout.setVisibility(View.GONE);
        mWindow.surfaceTextLayout.setVisibility(View.GONE);
        mVideoSeekBar.setVisibility(View.GONE);

        mRightBtn.setImageResource(R.drawable.title_alarm_video);


        // The loaded bitmap becomes the surface background and is kept in mDrawable for restoring
        // after playback closes; start, failure and cancellation clear the background.
        ImageLoader.getInstance().loadImage(mUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                mWindow.surfaceView.setBackgroundDrawable(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                mWindow.surfaceView.setBackgroundDrawable(null);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                if (mWindow.surfaceView != null) {
                    mWindow.surfaceView
                            .setBackgroundDrawable(mDrawable = new BitmapDrawable(
                                    loadedImage));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                mWindow.surfaceView.setBackgroundDrawable(null);
            }
        });
        // Leaving record mode also closes any open stream; with no handle closeVideo only stops
        // the traffic timer.
        mIsRecord = false;
        closeVideo();
    }

    private void showRecord() {

        // Show the playback controls and clear the picture, then start the alarm-window playback;
        // openPush returns before the open thread finishes, so mIsRecord is already true while
        // loading.
        mMenuLayout.setVisibility(View.VISIBLE);
        mWindow.surfaceTextLayout.setVisibility(View.VISIBLE);
        mVideoSeekBar.setVisibility(View.VISIBLE);

        mRightBtn.setImageResource(R.drawable.title_alarm_image);

        mWindow.surfaceView.setBackgroundDrawable(null);

        openPush();

        mIsRecord = true;
    }

	//初始化视频播放组件
	private void initSurfaceView() {
        // Holds the surface views in one place that the handler, callbacks and layout code share.
        mWindow = new Window_module();
        View root = findViewById(R.id.push_pd_view);
        mWindow.surfaceRoot = root;
        mWindow.surfaceTextLayout = root.findViewById(R.id.preview_text_back);
        mWindow.surfacePlay = root.findViewById(R.id.preview_play);
		mWindow.surfaceView = (SurfaceView) root.findViewById(R.id.preview_surface);
		mWindow.surfaceText = (TextView) root.findViewById(R.id.preview_text);
		mWindow.surfaceTalk = ((ImageView) root.findViewById(R.id.preview_talk));
		mWindow.surfaceRecord = ((ImageView) root.findViewById(R.id.preview_record));
        mWindow.surfaceRecord.setVisibility(View.GONE);

        ((IPlayView) mWindow.surfaceView).init(this); //初始化 自定义View
        // 隐藏播放按钮
        mWindow.surfacePlay.setVisibility(View.GONE);
        resetSurfaceViewSize();		//大小 根据 横竖屏 重新设置
        // In picture mode a tap on the picture opens it in the picture viewer.
        mWindow.surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsRecord) {
                    startActivity(new Intent(PushPlayBackActivity.this, MessageShowActivity.class)
                            .putExtra("url", mUrl).putExtra("type", mAlarmType[mPushType]));
                }
            }
        });
	}

	//初始化底下的进度条
    private void initSeekbar() {

		mVideoSeekBar = (PushSeekBar) findViewById(R.id.push_pd_seekbar);
        mVideoSeekBar.setOnSeekBarChangeListener(new PushSeekBar.OnDateSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(PushSeekBar seekBar) {
                if(mPlayBackHandle != null) {
                    // Thumb progress is seconds past mStartTime, so a segment start of 12:00:00
                    // and progress 30 give 12:00:30, which getSeekTime then snaps onto a recorded
                    // span.
                    long nPassTime = seekBar.getProgress();
                    long nCurTime = ProtocolDefine.getSeconds(mStartTime) + nPassTime;
                    long nSeekTime = getSeekTime(nCurTime);
                    final AVP_Time seekTime = ProtocolDefine.getAV_Time(nSeekTime);
                    DialogHelper.instance().showProgressDialog(PushPlayBackActivity.this, false);
                    // The seek runs as the open thread, so clear() waits for it before closing.
                    mOpenThread = new Thread() {
                        @Override
                        public void run() {
                            // Closes the current stream and opens a new one from the seek time to
                            // the same segment end; the reopen posts PLAY_SUCCESS and restarts the
                            // traffic timer.
                            AVPlatformSDK.closePlayBack(mPlayBackHandle);
                            mPlayBackHandle = null;
                            boolean retValue = openPlayBack(seekTime, mEndTime);
                            DialogHelper.instance().dismissProgressDialog();
                            // Cleared only after the reopen, so position reports meanwhile leave
                            // the thumb where the user dropped it.
                            mIsTouchSeekBar = false;

                            if (retValue && mHandler != null) {
                                mHandler.sendEmptyMessage(OPENVIDEOBACK);
                            }
                        }
                    };
                    mOpenThread.start();
                }
			}

			@Override
			public void onStartTrackingTouch(PushSeekBar seekBar, float xPosition, float yPosition) {
				if(mPlayBackHandle != null) {
					mIsTouchSeekBar = true;
				}
			}

			@Override
			public void onProgressChanged(PushSeekBar seekBar, float xPosition, float yPosition) {

			}
		});
	}

	//初始化底下的播放功能菜单：音频，暂停播放，捕捉图片
    private void initMenu() {
        // Sound and snapshot act only through an open handle, while play/pause starts the alarm
        // playback when none is open.
        mMenuLayout = findViewById(R.id.push_pd_menu);
        TextView sound = (TextView) findViewById(R.id.push_pd_menu_sound);
        sound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeSound((TextView) v);
            }
        });
        mControlView = (TextView) findViewById(R.id.push_pd_menu_control);
        mControlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pause(mControlView);
            }
        });
        View capture = findViewById(R.id.push_pd_menu_snapshot);
        capture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                capture();
            }
        });
	}

	private void getSurfaceSize() {
		// Reads the display size on each call, so after a rotation it reflects the new
		// orientation.
		Display display = getWindowManager().getDefaultDisplay();
		// 获取当前屏幕
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// 判断当前横竖屏
		mIsPortrait = (displayWidth <= displayHeight);
		// 根据屏幕高度像素设置菜单高度
		if ((displayWidth < 480 && displayHeight < 800)
				|| (displayWidth < 800 && displayHeight < 480)) {
			// Smaller than 480x800 in either orientation: the menu allowance grows from 40 to 47
			// units.
			mLowSizeHeight = 47;
		}

		if (mIsPortrait) {
			mSurfaceRootWidth = displayWidth;
			// Portrait aims for a near-square view: 720 wide, density 2 and 40 units give 720 - 80
			// = 640 high.
			mSurfaceRootHeight = (int) (mSurfaceRootWidth - mLowSizeHeight
					* mDensity);
			// WVGA 480*800 屏幕宽高比大于0.6则不可以在正方行播放
			if (((float) displayWidth / displayHeight) > 0.6f) {
				// Wide portrait screens get 48% of the height instead: 480x720 has a ratio of
				// 0.667, so the height becomes 345.
				mSurfaceRootHeight = (int) (displayHeight * 0.48);
			}
		} else {
			// Landscape uses the whole display.
			mSurfaceRootWidth = displayWidth;
			mSurfaceRootHeight = displayHeight;
		}
	}

	//重新设置播放Surface 大小
	private void resetSurfaceViewSize() {
		// 设定全局surface的root大小
		RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) mWindow.surfaceRoot.getLayoutParams();
		// The root gets the computed size; the surface then leaves mTextHeight for the traffic
		// text in portrait and fills the root in landscape.
		rootParams.width = mSurfaceRootWidth;
		rootParams.height = mSurfaceRootHeight;
		mWindow.surfaceRoot.setLayoutParams(rootParams);

		if (mIsPortrait) {
			int textWidth = rootParams.width;
			int textHeight = rootParams.height - mTextHeight;
			FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) mWindow.surfaceView.getLayoutParams();
			surfaceParams.width = textWidth;
			surfaceParams.height = textHeight;
			mWindow.surfaceView.setLayoutParams(surfaceParams);
		} 
		else {
			FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) mWindow.surfaceView.getLayoutParams();
			surfaceParams.width = mSurfaceRootWidth;
			surfaceParams.height = mSurfaceRootHeight;
			mWindow.surfaceView.setLayoutParams(surfaceParams);
		}
	}

	//横屏显示
	private void getWidthScreen() {
		// Enters full screen and hides every control so the video takes the whole landscape
		// display.
		Utils.setFullScreen(this);
		mTitleLayout.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mWindow.surfaceTextLayout.setVisibility(View.GONE);
		mVideoSeekBar.setVisibility(View.GONE);

		getSurfaceSize();
		resetSurfaceViewSize();
	}

	//竖屏显示
	private void getHeightScreen() {
		Utils.quitFullScreen(this);
		mTitleLayout.setVisibility(View.VISIBLE);
        mMenuLayout.setVisibility(View.VISIBLE);
        mWindow.surfaceTextLayout.setVisibility(View.VISIBLE);
        mVideoSeekBar.setVisibility(View.VISIBLE);

		getSurfaceSize();
		resetSurfaceViewSize();

        // The views just shown are playback controls; in picture mode they are hidden again.
        if(!mIsRecord) {
            mMenuLayout.setVisibility(View.GONE);
            mWindow.surfaceTextLayout.setVisibility(View.GONE);
            mVideoSeekBar.setVisibility(View.GONE);
        }
	}

    private void openPush(){
        // Parses the time extra in this fixed pattern using the default time zone; a parse failure
        // leaves date null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            String time = getIntent().getStringExtra("time");
            date = sdf.parse(time);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int Year = calendar.get(Calendar.YEAR);
        // Calendar months run from zero, while AVP_Time takes 1 to 12.
        int Month = calendar.get(Calendar.MONTH) + 1;
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Minute = calendar.get(Calendar.MINUTE);
        int Second = calendar.get(Calendar.SECOND);

        try {
            mPushTime = new AVP_Time(Year, Month, Day, Hour, Minute,
                    Second, 0); // 告警时间

            long nAlarmSec = ProtocolDefine.getSeconds(mPushTime); // 告警时间秒数
            long nPBStartSec = nAlarmSec - mPushPreTime; // 告警前5秒
            long nPBEndSec = nAlarmSec + mPushNextTime; // 告警后60秒

            // The window is handed on as AVP_Time rebuilt from seconds; getPushTime later narrows
            // it to one record segment.
            openVideo(ProtocolDefine.getAV_Time(nPBStartSec), ProtocolDefine.getAV_Time(nPBEndSec));
        }catch (Exception e) { e.printStackTrace(); }
    }

	/**
	 * Stops traffic counting, closes the SDK stream if one is open and posts CLOSE_SUCCESS so the
	 * views reset on the main thread.
	 */
	private void closeVideo() {
		stopFlowTask();
        if (mPlayBackHandle != null) {
            boolean closed = AVPlatformSDK.closePlayBack(mPlayBackHandle);
            if (!closed) {
                mDialogHelper.showToast(this, R.string.ppba_close_fail);
            }
            mPlayBackHandle = null;
            mHandler.sendEmptyMessage(CLOSE_SUCCESS);
        }
    }

	//根据传来的时间戳 ，查询录像信息，并且打开播放
    private void openVideo(final AVP_Time startTime, final AVP_Time endTime) {
        // Ignored while an earlier open or seek thread is still running, so only one open runs at
        // a time; cancelThread then joins the finished thread.
        if (mOpenThread == null || !mOpenThread.isAlive()) {
            cancelThread();

            // Warns when the alarm flag is set, a nonzero limit exists and sent plus received
            // bytes reach it: send 60 MB and rev 50 MB against max 100 MB asks the user before
            // playing.
            final SharedPreferences preferences = getSharedPreferences(App.TRAFFIC_PREFERENCE, Context.MODE_PRIVATE);
            boolean needAlarm = preferences.getBoolean("needAlarm", false);
            long send = preferences.getLong("send", 0);
            long rec = preferences.getLong("rev", 0);
            long max = preferences.getLong("max", 0);
            if (needAlarm && max != 0 && (send + rec) >= max) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                mFlowDialog = builder.create();
                mFlowDialog.show();
                View view = View.inflate(getApplicationContext(), R.layout.traffic_alarm, null);
                View conti = view.findViewById(R.id.traffic_alarm_continue);
                conti.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continue stores needAlarm false, so no further warnings appear, then
                        // plays.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("needAlarm", false);
                        editor.commit();
                        dismissDialog();
                        playVideo(startTime, endTime);
                    }
                });
                View cancel = view.findViewById(R.id.traffic_alarm_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; nothing is opened.
                        dismissDialog();
                    }
                });
                mFlowDialog.setContentView(view);
            } else {
                playVideo(startTime, endTime);
            }
        }
    }

    private void playVideo(final AVP_Time startTime, final AVP_Time endTime) {
        // The open starts only when showProgressDialog returns true.
        boolean open = mDialogHelper.showProgressDialog(this, false);
        if (open) {
            // Releases the previous stream on the UI thread before the worker opens the next.
            closeVideo();
            mOpenThread = new Thread() {
                public void run() {

                    // Runs the blocking query and open off the main thread; the result reaches the
                    // handler as PLAY_SUCCESS or PLAY_FAILED.
                    boolean play = play(startTime, endTime);
                    if (play)
                        mHandler.sendEmptyMessage(PLAY_SUCCESS);
                    else
                        mHandler.sendEmptyMessage(PLAY_FAILED);

                    mDialogHelper.dismissProgressDialog();
                }
            };
            mOpenThread.start();
        }
    }

	//查询录像，并且打开回放
	private boolean play(AVP_Time startTime,AVP_Time endTime) {
		boolean retValue = true;
		// Releases any handle left from an earlier stream before the new query.
		close();
		//先查询录像
		retValue = queryRecord(getRecordType(mPushType),startTime, endTime);
		// After a successful query getPushTime picks the segment; if it reports no list, the
		// requested window is played as given.
		if (retValue) {
            retValue = getPushTime(); //根据告警时间选出要播放的录像时间段
            if(!retValue){
                mStartTime = startTime;
                mEndTime = endTime;
            }
            retValue = openPlayBack(mStartTime,mEndTime);	// 按选出的时间段打开回放
		}
		return retValue;
	}
	
	//查询回放录像，返回成功或者失败
	private boolean queryRecord(int mode, AVP_Time startTime, AVP_Time endTime) {
		// Blocking SDK call limited by mTimeOut of 5000. Success needs a true return and a
		// non-empty list; otherwise the error code is shown and mPlayBackList keeps its previous
		// value.
		AVP_IN_QueryRecord inParam = new AVP_IN_QueryRecord();
		inParam.serverAddr = mServer_Addr;
		inParam.serverPort = mServer_Port;
		inParam.deviceID = mDeviceID;
		inParam.channelID = mChannel;
		inParam.startTime = startTime;
		inParam.endTime = endTime;
		inParam.timeout = mTimeOut;
		inParam.recordType = mode;
		AVP_OUT_QueryRecord outParam = new AVP_OUT_QueryRecord();

        boolean query = AVPlatformSDK.getRecordList(inParam, outParam);
        boolean ret = false;
        if (query && !outParam.recordInfos.isEmpty()) {
            mPlayBackList = outParam.recordInfos;
            ret = true;
        } else {
			mDialogHelper.showToast(this, "errorCode: " + outParam.errorCode);
		}
        return ret;
	}
	
	//打开视频回放的初始化值
	private boolean openPlayBack(AVP_Time startTime,AVP_Time endTime) {
		// Blocking open of one time range on the current device and channel, rendering into the
		// surface and reporting to this activity. On success it stores the handle, posts
		// PLAY_SUCCESS, reopens audio if sound is on and starts the traffic timer.
		AVP_IN_OpenPlayback openinParam = new AVP_IN_OpenPlayback();
		openinParam.serverAddr = mServer_Addr;
		openinParam.serverPort = mServer_Port;
		openinParam.deviceID = mDeviceID;
		openinParam.channelID = mChannel;
		openinParam.playListener = this;
		openinParam.playView = (IPlayView) mWindow.surfaceView;
		openinParam.startTime = startTime;
		openinParam.endTime = endTime;
		openinParam.timeout = mTimeOut;
        // p2pType comes from the device looked up again by mDeviceID.
        DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceID);
        openinParam.p2pType = device.p2pType;

		// 打开录像回放
		AVP_OUT_OpenPlayBack openOutParam = new AVP_OUT_OpenPlayBack();
        boolean open = AVPlatformSDK.openPlayBack(openinParam, openOutParam);
        if (open) {
            mPlayBackHandle = openOutParam.playbackHandle;
            mHandler.sendEmptyMessage(PLAY_SUCCESS);
        }
        if (open && mIsSoundOn)
			AVPlatformSDK.openAudio(mPlayBackHandle);
        if (open) {
            startFlowTask();
        }
        return open;
	}

	/**
	 * With no stream open it starts the alarm playback instead. Otherwise the button first shows
	 * the state being entered, mPause is flipped and sent to the SDK, and the SDK's result is
	 * returned without undoing the flip.
	 */
	private boolean pause(TextView v) {
		boolean success = false;
        if (mPlayBackHandle == null) {
            openPush();
        } else {
			if (!mPause) {
				v.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_play, 0, 0);
				v.setText(R.string.video_menu_play);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_pause, 0, 0);
				v.setText(R.string.video_menu_pause);
			}
			
			AVP_IN_Pause inParam = new AVP_IN_Pause();
			AVP_OUT_Pause outParam = new AVP_OUT_Pause();

			mPause = !mPause;
			inParam.isPause = mPause;
			
			success = AVPlatformSDK.pause(mPlayBackHandle, inParam, outParam);
		}
		return success;
	}

	/**
	 * 根据拖动时间按照一定规则获取SDK接受的时间
	 * <p/>
	 * 当拖动时间小于第一个录像的开始时间，按照第一个录像的开始时间去拖动
	 * <p/>
	 * 当拖动时间落在某个录像内，按照拖动时间去拖动；落在两个录像之间，按照后一个录像的开始时间去拖动
	 * <p/>
	 * 当拖动时间大于最后一个录像的结束时间，按照最后一个录像的开始时间去拖动
	 *
	 * @param userSeek 拖动到的时间（秒）
	 * @return 实际拖动的时间（秒）
	 */
	private long getSeekTime(long userSeek) {
		long seekTime = userSeek;
		// Expects a non-empty list ordered by start. Example with segments 100-200 and 300-400: 50
		// gives 100, 150 stays 150, 250 gives 300, and 450 gives 300, the last start.
		if (mPlayBackList.get(0).startTimeSeconds > userSeek) {
			seekTime = mPlayBackList.get(0).startTimeSeconds;
		} else if (mPlayBackList.get(mPlayBackList.size() - 1).endTimeSeconds >= userSeek) {
            for (RecordFileInfo rfiTmp : mPlayBackList) {
                long start = rfiTmp.startTimeSeconds;
                long end = rfiTmp.endTimeSeconds;
                if (userSeek >= start && userSeek <= end) {
                    break;
                } else if (start > userSeek) {
                    seekTime = start;
                    break;
                }
            }
        } else {
            seekTime = mPlayBackList.get(mPlayBackList.size() - 1).startTimeSeconds;
        }
		return seekTime;
	}

	//根据告警类型，选择录像的类型
	private int getRecordType(int type) {
		int recordType = 2;
		switch (type) {
        case 0:
            recordType = 2;
            break;
		case 1:
			recordType = 3;
			break;
		default:
			break;
		}
		return recordType;
	}

	//根据告警时间选出录像时间段，列表为空时返回 false
	private boolean getPushTime() {
		// Scans in list order: the first segment containing the alarm second, or else the first
		// starting after it, wins; when every segment ends before the alarm, the last one is used.
		if (mPlayBackList != null && !mPlayBackList.isEmpty()) {
			RecordFileInfo tmpInfo = null;
			long pushTime = ProtocolDefine.getSeconds(mPushTime);
			for (RecordFileInfo info : mPlayBackList) {
				if (info.startTimeSeconds > pushTime) {
					tmpInfo = info;
					break;
				} else if (pushTime >= info.startTimeSeconds && pushTime <= info.endTimeSeconds) {
					tmpInfo = info;
					break;
				}
			}
			if (tmpInfo == null) {
				mStartTime = mPlayBackList.get(mPlayBackList.size() - 1).startTime;
				mEndTime = mPlayBackList.get(mPlayBackList.size() - 1).endTime;
			} 
			else {
				mStartTime = tmpInfo.startTime;
				mEndTime = tmpInfo.endTime;
			}
			
			// A zero-length segment is stretched by 10 seconds, so 12:00:00 to 12:00:00 becomes
			// 12:00:00 to 12:00:10.
			if (ProtocolDefine.timeCmp(mStartTime, mEndTime) == 0) {
				long time = ProtocolDefine.getSeconds(mStartTime) + 10;
				mEndTime = ProtocolDefine.getAV_Time(time);
			}
			return true;
		}
		return false;
	}

	/**
	 * Same steps as closeVideo; play() calls it on the open thread, and posting CLOSE_SUCCESS
	 * keeps the view reset on the main thread.
	 */
	private void close() {
		stopFlowTask();
        if (mPlayBackHandle != null) {
            boolean closed = AVPlatformSDK.closePlayBack(mPlayBackHandle);
            if (!closed) {
                mDialogHelper.showToast(this, R.string.ppba_close_fail);
            }
            mPlayBackHandle = null;
            mHandler.sendEmptyMessage(CLOSE_SUCCESS);
        }
    }

	/**
	 * Does nothing without an open stream, so the flag changes only while playing; onResume,
	 * onPause and openPlayBack follow it.
	 */
	private void changeSound(TextView soundView) {
        if (mPlayBackHandle != null) {
            if (mIsSoundOn) {
                AVPlatformSDK.closeAudio(mPlayBackHandle);
                soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_soundoff, 0, 0);
                mIsSoundOn = false;
            } else {
                AVPlatformSDK.openAudio(mPlayBackHandle);
                soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_soundon, 0, 0);
                mIsSoundOn = true;
            }
        }
	}

									
	//捕捉照片
	private void capture() {
        // Needs an open stream that has reported a resolution, since onResolutionChanged is where
        // bPlaying is set.
        if (mPlayBackHandle != null && mWindow.bPlaying) {

			// One snapshot per second: a tap 600 ms after the last accepted one returns early,
			// while one after 1200 ms proceeds and moves the mark.
			if (mStartRecordTime == 0) {
				mStartRecordTime = System.currentTimeMillis();
			} 
			else {
				long time = System.currentTimeMillis();
				if (time - mStartRecordTime < 1000) {
					return;
				} else {
					mStartRecordTime = System.currentTimeMillis();
				}
			}
			
			// The gallery refresh broadcast goes out before the storage checks and the snapshot.
			sendBroadcast();
			
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				DialogHelper.instance().showToast(this,
						R.string.common_msg_no_sdcard);
				return;
			}
			if (!Utils.checkSDCard()) {
				DialogHelper.instance().showToast(this,
						R.string.common_msg_sdcard_full);
				return;
			}

			// The file path is built from the package name and the current channel's name.
			String filePath = Utils.getCapturePath(getApplicationInfo().packageName, 0, mCurrentChannel.name);

			AVP_IN_SnapLocalPicture inParam = new AVP_IN_SnapLocalPicture();
			inParam.savePath = filePath;
			inParam.quality = 100;
			
			AVP_OUT_SnapLocalPicture outParam = new AVP_OUT_SnapLocalPicture();
			boolean snapshot = AVPlatformSDK.snapLocalPicture(mPlayBackHandle, inParam, outParam);
			
			// The click sound plays only when the SDK reports the picture saved.
			if (snapshot) {
				mMusicCapture.playSound(0, 0);
			}
		}
	}

	/**
	 * Stops any running timer first; if cancelling the old task fails, no new timer starts and
	 * false is returned. Otherwise FreshTimerTask posts FLOW_REFRESH at once and then every 1000
	 * ms.
	 */
	private boolean startFlowTask() {
		boolean start = true;
		if (!stopFlowTask()) {
			if (App.DEBUG_MODE) {
				mDialogHelper.showToast(this, R.string.ppba_timer_close_fail);
			}
            start = false;
        } else {
            mFlowTimer = new Timer();
            mFlowTask = new FreshTimerTask(FLOW_REFRESH);
            mFlowTimer.scheduleAtFixedRate(mFlowTask, 0, 1000);
        }
        return start;
	}

	private boolean stopFlowTask() {
		// Counters restart so the next stream's total begins at zero.
		mTotalFlow = 0;
		mCurrentFlow = 0;
		boolean stop = true;
		if (mFlowTask != null) {
            // TimerTask.cancel returns false when it prevented no further runs; that value becomes
            // the result.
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
	 * 发送广播通知相册刷新最新图片
	 */
	private void sendBroadcast() {
		Intent intent = new Intent(App.ACTION_INTENT_CAPTURE);
		sendBroadcast(intent);
	}

	/**
	 * Blocks the calling thread until the open or seek thread ends; an interrupt leaves
	 * mOpenThread set.
	 */
	private void cancelThread() {
		if (mOpenThread != null) {
			try {
				mOpenThread.join();
				mOpenThread = null;
			} 
			catch (InterruptedException e) {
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
	 * Dialogs go first, then the open thread is joined so it cannot reopen after closeVideo;
	 * pending messages are removed and the handler nulled so FreshTimerTask and the seek thread
	 * stop posting; finally the SDK logs out and the play view is released.
	 */
	private void clear() {
		dismissDialog();
		DialogHelper.instance().dismissProgressDialog();
        cancelThread();
		closeVideo();
		if (mHandler != null) {
			mHandler.removeMessages(CLOSE_SUCCESS);
			mHandler.removeMessages(PLAY_SUCCESS);
			mHandler.removeMessages(DOWNLOAD_FINISH);
			mHandler.removeMessages(DISCONNECT);
			mHandler.removeMessages(PLAY_FAILED);
			mHandler = null;
		}
		AVPlatformSDK.logout(true);
		((IPlayView) mWindow.surfaceView).uninit();
    }

	private void exit() {
		finish();
	}

	/**
	 * Runs on the Timer thread and only posts its message code, leaving the work to the main
	 * thread; it posts nothing once clear() has nulled the handler.
	 */
	class FreshTimerTask extends TimerTask {
        private int mWhat;

        public FreshTimerTask(int what) {
            mWhat = what;
        }

        public void run() {
            if (mHandler != null) {
                Message m = mHandler.obtainMessage();
                m.what = mWhat;
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * 图片监听器
     */
    public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * URIs already shown, so the 500 ms fade-in runs only the first time an image appears;
         * Collections.synchronizedList makes each add and contains synchronized.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

	@Override
	public void onResolutionChanged(AVPHandle mediaHandle, int width,
			int height) {
		// The first resolution report marks the stream as rendering, which capture() requires.
		mWindow.bPlaying = true;
	}

	@Override
	public void onUnSupportSolution(AVPHandle mediaHandle, int width,
			int height) {
	}

	@Override
	public void onPlaybackFinish(AVPHandle mediaHandle) {
	}

	@Override
	public void onViewMessage(int msgType, SurfaceView surfaceView,
			int param) {
	}

	/**
	 * Adds length minus offset to the byte total for each chunk; FLOW_REFRESH reads it once a
	 * second.
	 */
	@Override
	public void onMediaData(AVPHandle mediaHandle, byte[] data,
			int offset, int length) {
		// 统计流量信息
		mTotalFlow += length - offset;
	}
	
	@Override
	public void onPlayDisConnect(AVPHandle mediaHandle) {
		// Handled by DISCONNECT on the main thread.
		mHandler.sendEmptyMessage(DISCONNECT);
	}

	@Override
	public void onPlayPosition(AVPHandle playHandle, PlayPosInfo playPosInfo) {
		// Once the position reaches the segment end, playback closes on the main thread;
		// otherwise, unless the user is dragging, the thumb moves to seconds past mStartTime, so
		// 12:00:42 with a start of 12:00:00 gives 42.
		int flag = ProtocolDefine.timeCmp(playPosInfo.currentTime, mEndTime);
        if (flag >= 0) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					closeVideo();
				}
			});
        } 
		else if (!mIsTouchSeekBar) {
            long current = ProtocolDefine.getSeconds(playPosInfo.currentTime);
            final long progress = current - ProtocolDefine.getSeconds(mStartTime);

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mVideoSeekBar.setProgress(progress);
				}
			});
		}
	}
}
