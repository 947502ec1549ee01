/*
 * Shows the user's cameras in two linked carousels: a device strip whose selected item sets
 * mCurrentIndex, and a channel strip that lists that device's channels with preview and playback
 * buttons. mDeviceList is filled from UserInfoHelper when a device-list broadcast arrives,
 * filtered by App.DEVICE_STATE, and both adapters read from it through mCurrentIndex. Selecting a
 * device runs getScene, which reads the cached scene mode for that device (timeHandler). It then
 * starts a one-second Timer whose ticks go through mHandler to count down recordCount, the seconds
 * left in the current mode. Arming, disarming and one-off scene changes each run on the single
 * worker thread mNetThread. A scene-result broadcast refreshes the countdown and the button
 * states.
 */
package com.mm.android.hsy.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_Defender;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_Defender;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.wheelview.ScreenInfo;
import com.mm.android.hsy.wheelview.WheelMain;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.SlowGallery;
import com.mm.android.hsy.widget.UnFlingGallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class TabCameraActivity extends BaseFragmentActivity {
	
	
	/**
	 * Channel carousel for the selected device. Its item count and contents follow mCurrentIndex.
	 */
	private SlowGallery mGallery;
	/**
	 * Device carousel. Selecting an item in it calls getScene, and getScene is what moves
	 * mCurrentIndex.
	 */
	private UnFlingGallery mDeviceGallery;
	private ImageView mDevicePre;
	private ImageView mDeviceNext;
	private GalleryAdapter mAdapter;
	private DeviceGalleryAdapter mDeviceAdapter;
	private LinearLayout mChannelCountLayout;
	private TextView mChannelCountText;
	/**
	 * Width in pixels of one carousel item, set in initData before any adapter builds a view.
	 * Channel items use three quarters of it as their height.
	 */
	private int mImageWidth;
	/**
	 * The dot currently drawn as pressed, kept so the next channel selection can reset just that
	 * dot instead of redrawing the whole row.
	 */
	private ImageView mDotPre;
	private int mPaddingLeft;
	private int mPaddingTop;
	private String mBasePath;
	private List<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();
	private Thread mNetThread;
	private View mNullView;
	private View mContentView;
	/**
	 * Index into mDeviceList of the selected device. The channel adapter, the scene requests and
	 * the countdown all read it, so it must stay below mDeviceList.size() whenever the list is not
	 * empty.
	 */
	private int mCurrentIndex;
	private static final int DOWNLOAD_FINISH = 100;
	private static final int TIME_RECORD = 101;
	private List<String> mDownLoadList = new ArrayList<String>();
	private Broadcast mBroadcast;
	private Timer timer = null;
	private TimerTask task = null;
	private String mDeviceModeText;
	/**
	 * Scene state cached in App for the selected device. isGet is 1 once the mode was loaded and 0
	 * when loading failed, and null means no result is cached yet.
	 */
	private TimeHandler timeHandler;
	private TextView mDeviceSceneText;
	private String timeRecordTip;
	/**
	 * Seconds left in the current scene mode. StopRecordTime sets it to -1 when no countdown runs,
	 * and the handler stops once it falls below -3.
	 */
	private int recordCount = -1;
	/**
	 * Mode string last taken from timeHandler. It picks which scene button is drawn pressed and
	 * blocks video while it equals "private".
	 */
	private String deviceMode = null;
	private Resources mRes = null;
	/**
	 * Time in milliseconds when the picker dialog was last shown, used to ignore a second tap
	 * within 500 ms.
	 */
	private long currentTime;
	
	private WheelMain wheelMain;
	private AlertDialog dialog;
	
	private ProgressBar tabcameraProgressBar;
	
	/**
	 * initData must run before initUI because the adapters built there size their items with
	 * mImageWidth. The receiver is registered before the views are looked up, and the progress bar
	 * stays visible until a channel item is drawn or an empty device list arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_show);
		mRes = this.getResources();
		
		tabcameraProgressBar = (ProgressBar) findViewById(R.id.tabcamera_progressbar);
		tabcameraProgressBar.setVisibility(View.VISIBLE);
		
		initData();
		register();
		initUI();
		
	}
	
	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initData() {
		// Three dp_4 steps form the horizontal padding of the segment buttons. With dp_4 at 8 px,
		// for example, the left and right padding is 24 px each.
		mPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.dp_4) * 3;
		mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.dp_5);
		Display display = getWindowManager().getDefaultDisplay();
		// Screen width minus the pager margin on both sides. A 720 px display with a 20 px margin
		// gives 680 px items.
		mImageWidth = display.getWidth() - getResources().getDimensionPixelSize(R.dimen.pager_margin) * 2;
		mBasePath = ((App)getApplication()).getCachePath();
		mDeviceModeText = getString(R.string.device_mode_time);
	}
	
	private void initUI() {

		mDeviceSceneText = (TextView) findViewById(R.id.device_mode_time);
		mNullView = findViewById(R.id.camera_null_layout);
		mContentView = findViewById(R.id.camera_content);
		
		View how = findViewById(R.id.camera_add_how);
		how.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openHelp();
			}
		});
		View add = findViewById(R.id.camera_null_add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddCamera();
			}
		});
		
		mGallery = (SlowGallery) findViewById(R.id.camera_gallery);
		mAdapter = new GalleryAdapter(this);
		mGallery.setAdapter(mAdapter);

		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Channel indicator update. Two to five channels use a row of dots, so the old
				// pressed dot is reset and the dot at the new position is pressed. Six or more use
				// a text counter. One channel shows nothing.
				int count = mDeviceList.get(mCurrentIndex).channelList.length;
				if (count > 1) {
					if (count < 6) {
						if (mDotPre != null) {
							mDotPre.setImageResource(R.drawable.dot_normal);
						}
						View dot = mChannelCountLayout.getChildAt(position);
						if (dot != null) {
							((ImageView)dot).setImageResource(R.drawable.dot_pressed);
							mDotPre = (ImageView)dot;
						}
					} else {
						// Positions are zero-based, so selecting position 2 of 8 channels shows
						// "3/8".
						mChannelCountText.setText(String.format("%d/%d",position + 1, count));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		mDevicePre = (ImageView) findViewById(R.id.camera_left);
		mDevicePre.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setSelection with animation fires the device carousel's onItemSelected, and that
				// updates mCurrentIndex through getScene. No change happens at the first item.
				int index = mCurrentIndex - 1;
				if (index >= 0) {
					mDeviceGallery.setSelection(index, true);
					mDeviceAdapter.notifyDataSetChanged();
				}
			}
		});
		mDeviceNext = (ImageView) findViewById(R.id.camera_right);
		mDeviceNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = mCurrentIndex + 1;
				int len = mDeviceList.size();
				if (index < len) {
					mDeviceGallery.setSelection(index, true);
					mDeviceAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mDeviceGallery = (UnFlingGallery) findViewById(R.id.camera_device_info_gallery);
		mDeviceAdapter = new DeviceGalleryAdapter(this);
		mDeviceGallery.setAdapter(mDeviceAdapter);
		// Every device selection, whether by swipe, arrow or broadcast, funnels through getScene,
		// which restarts the scene countdown for the new device.
		mDeviceGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				getScene(position);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		
		mChannelCountLayout = (LinearLayout) findViewById(R.id.camera_slide_dot);
		// mDeviceList is filled only by refreshDeviceList on a device-list broadcast, so at this
		// point it is normally still empty. The content stays hidden until that broadcast arrives.
		if (mDeviceList.isEmpty()) {
			mContentView.setVisibility(View.GONE);
		} else {
			mNullView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mDevicePre.setVisibility(View.GONE);
			getChannelCountView(mDeviceList.get(mCurrentIndex).channelList.length);
		}
	}
	
	/**
	 * Switches every dependent view to the device at position. The running countdown is stopped
	 * first so ticks for the old device cannot overwrite the new text. The arrows are hidden at
	 * either end of the list, and the channel strip is reset to its first item. The scene text
	 * then depends on the state. An offline device shows "offline". A device with isOldVersion
	 * hides the scene text. Otherwise the cached scene decides: it either shows "all period" or
	 * starts the countdown, and a missing or failed entry triggers a new request.
	 */
	private void getScene(int position) {
		StopRecordTime();
		mDeviceSceneText.setText(R.string.common_msg_get_cfg);
		mCurrentIndex = position;
		mDevicePre.setVisibility(View.VISIBLE);
		mDeviceNext.setVisibility(View.VISIBLE);
		if(mCurrentIndex==0){
			mDevicePre.setVisibility(View.INVISIBLE);
		}
		if(mCurrentIndex==mDeviceList.size()-1){
			mDeviceNext.setVisibility(View.INVISIBLE);
		}
		
		mGallery.setSelection(0); // 通道序号
		
		mAdapter.notifyDataSetChanged();
		
		DeviceInfo info = mDeviceList.get(mCurrentIndex);
		if (info != null) {
			getChannelCountView(info.channelList.length);
			if(info.isOnline != 1){ // 如果设备不在线
				mDeviceSceneText.setText(R.string.device_offline);
				mDeviceAdapter.notifyDataSetChanged();
			} else {
				// 设备在线
				if (info.isOldVersion) {
					mDeviceSceneText.setVisibility(View.GONE);
				} else {
					mDeviceSceneText.setVisibility(View.VISIBLE);
					
					// A null result means the scene was never fetched for this device. The request
					// is sent, and the answer is handled by the ACTION_INTENT_DEVICE_SCENE branch
					// of the receiver.
					timeHandler = App.getDeviceScene(info.deviceCode);
					
					if(timeHandler == null){
						Utils.getDeviceScene(getApplicationContext(), info.deviceCode);
					} else {
						try {
							if(timeHandler.isGet == 1){
								recordCount = timeHandler.getTimeRecord_New();
								// 7*24*3600 - 10 is 604790 seconds, ten seconds short of a week. A
								// remaining time above it is shown as "whole period in this mode"
								// and no countdown runs. For example, 604795 takes this branch
								// while 3600 starts the timer.
								if(recordCount > 7*24*3600 - 10 ){
									mDeviceSceneText.setText(mRes.getString(R.string.tca_all_period_is_this_status));
									if(timeHandler.currentMode != null && !timeHandler.currentMode.equals(deviceMode)) {
										deviceMode = timeHandler.currentMode;
										mDeviceAdapter.notifyDataSetChanged();
									}
									
								} else {
									StartRecordTime();
								}
								
							} else if(timeHandler.isGet == 0) {
								App.removeDeviceScene(info.deviceCode);
								timeHandler = null;
								Utils.getDeviceScene(getApplicationContext(), info.deviceCode);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						mDeviceAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds the channel indicator for count channels. With count 0 or 1 the row is left empty.
	 * With 2 to 5, count dots are added and the first is pressed, matching getScene resetting the
	 * channel strip to item 0. With 6 or more, a single "1/count" text is shown; for example, 8
	 * channels give "1/8".
	 */
	private void getChannelCountView(int count) {
		mChannelCountLayout.removeAllViews();
		if (count > 1) {
			
			if (count < 6) {
				int margin = getResources().getDimensionPixelOffset(R.dimen.dp_2);
				for(int i = 0; i < count; i++) {
					ImageView image = new ImageView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(margin, 0, margin, 0);
					image.setLayoutParams(params);
					
					if (i == 0) {
						image.setImageResource(R.drawable.dot_pressed);
						mDotPre = image;
					} else {
						image.setImageResource(R.drawable.dot_normal);
					}
					mChannelCountLayout.addView(image);
				}
			} else {
				// The counter TextView is created once and reused across devices. removeAllViews
				// above detaches it, so adding it again does not give it two parents.
				if (mChannelCountText == null) {
					mChannelCountText = new TextView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					mChannelCountText.setLayoutParams(params);
				}
				mChannelCountText.setText(String.format("1/%d", count));
				mChannelCountLayout.addView(mChannelCountText);
			}
		}
	}
	
	/**
	 * Reloads mDeviceList from UserInfoHelper and resets the selection to the first device. The
	 * list order follows the map's iteration order. A null map leaves the list empty and skips the
	 * adapter refresh.
	 */
	private void refreshDeviceList() {
		mCurrentIndex = 0; // 设备列表选择第一个图片
		mDeviceList.clear();
		Map<String, DeviceInfo> deviceList = UserInfoHelper.getInstance().getDeviceList();
		if(deviceList!=null){
			Iterator<Entry<String, DeviceInfo>> iterator = deviceList.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DeviceInfo> entry = iterator.next();
				DeviceInfo info = entry.getValue();
				
				// App.DEVICE_STATE filter: 0 keeps every device, 1 only those with isOnline 1, and
				// 2 only those with isOnline 0. Any other value keeps none.
				switch (App.DEVICE_STATE) {
				case 0: //全部
					mDeviceList.add(info);
					break;
				case 1: // 在线
					if (info.isOnline == 1) {
						mDeviceList.add(info);
					}
					break;
				case 2: // 不在线
					if (info.isOnline == 0) {
						mDeviceList.add(info);
					}
					break;
				default:
					break;
				}
			}
			if (mDeviceAdapter != null) {
				mDeviceAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * join blocks the caller until the worker thread ends, so calling this from the UI thread
	 * waits out a running SDK request. If the wait is interrupted, mNetThread keeps its reference.
	 */
	private void cancelThread() {
		if (mNetThread != null) {
			try {
				mNetThread.join();
				mNetThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Teardown order: stop the countdown timer, close any progress dialog, drop queued download
	 * refreshes, wait for the worker thread, then unregister the receiver.
	 */
	private void clear() {
		StopRecordTime();
		DialogHelper.instance().dismissProgressDialog();
		mHandler.removeMessages(DOWNLOAD_FINISH);
		cancelThread();
		unRegister();
	}
	
	/**
	 * The preview activity gets the channel's device code and channel number under the extras
	 * "deviceId" and "num". openPlayback passes the same pair.
	 */
	private void openPreview(String deviceId, int num) {
		Intent intent = new Intent();
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("num", num);
		intent.setClass(getApplicationContext(), VideoPreviewActivity.class);
		startActivity(intent);
	}
	
	private void openPlayback(String deviceId, int num) {
		Intent intent = new Intent();
		intent.putExtra("deviceId", deviceId);
		intent.putExtra("num", num);
		intent.setClass(getApplicationContext(), VideoPlayBackActivity.class);
		startActivity(intent);
	}
	
	private void openAddCamera() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CameraAddActivity.class);
		startActivity(intent);
	}
	
	private void openHelp() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), HelpActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Blocking call that arms (close false) or disarms (close true) a device through
	 * AVPlatformSDK, so it must run off the UI thread. A device with isOnline 0 returns false
	 * without contacting the SDK. Only on success are isDefinded on the device and on each of its
	 * channels updated, and the adapter later draws the toggle from these flags.
	 */
	private boolean defenderDevice(DeviceInfo info, boolean close) {
		boolean result = false;
		if(info.isOnline == 0) {
			return result;
		}
		AVP_IN_Defender params = new AVP_IN_Defender();
		params.serverAddr = info.DMSIp;
		params.serverPort = info.DMSPort;
		params.deviceID = info.deviceCode;
		params.channel = -1;
		params.defenderType = 1;
		AVP_OUT_Defender out = new AVP_OUT_Defender();
		
		if(close) {
			result = AVPlatformSDK.closeDefender(params, out);
			if(result) {
				info.isDefinded = false;
				for(int i = 0; i < info.channelList.length; i++) {
					ChannelInfo channel = info.channelList[i];
					channel.isDefinded = false;
				}
			}
		} else {
			result = AVPlatformSDK.openDefender(params, out);
			if(result) {
				info.isDefinded = true;
				for(int i = 0; i < info.channelList.length; i++) {
					ChannelInfo channel = info.channelList[i];
					channel.isDefinded = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs defenderDevice on mNetThread. A tap while a worker is still alive is ignored. The
	 * thread starts only if showProgressDialog reports that the dialog was shown. The worker shows
	 * a toast for success or failure and always dismisses the dialog at the end.
	 */
	private void defenderByDevice(final DeviceInfo info, final boolean close) {
		if(mNetThread == null || !mNetThread.isAlive()){
			cancelThread();
			boolean result = DialogHelper.instance().showProgressDialog(this, false);
			if(result) {
				mNetThread = new Thread(){
					@Override
					public void run() {
						boolean isSuccess = defenderDevice(info, close); 
						if(isSuccess){
							if(close) {
								DialogHelper.instance().showToast(TabCameraActivity.this, R.string.alarm_close_success);
							} else {
								DialogHelper.instance().showToast(TabCameraActivity.this, R.string.alarm_open_success);
							}
							// The device flags changed on the worker thread, so the adapter
							// refresh that redraws the armed/disarmed toggle is posted back to the
							// UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(mDeviceAdapter != null) {
										mDeviceAdapter.notifyDataSetChanged();
									}
								}
							});
						}else{
							DialogHelper.instance().showToast(TabCameraActivity.this, R.string.common_msg_save_cfg_failed);
						}
						DialogHelper.instance().dismissProgressDialog();
					}
					
				};
				mNetThread.start();
			}
		}
	}
	
	/**
	 * Builds one card per entry of mDeviceList showing the name, share or authorization badge, and
	 * either the arm/disarm toggle (isOldVersion) or the three scene-mode buttons. While drawing
	 * the selected card it also sets the visibility of mDeviceSceneText, so refreshing this
	 * adapter can show or hide the scene text below the carousel.
	 */
	private class DeviceGalleryAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public DeviceGalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDeviceList.isEmpty() ? 0 : mDeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.camera_show_device_info, null);
				// Each card is one item wide and fills the carousel's height.
				Gallery.LayoutParams params = new Gallery.LayoutParams(mImageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				convertView.setLayoutParams(params);
				viewHolder = new ViewHolder();
				viewHolder.deviceName = (TextView)convertView.findViewById(R.id.camera_device_name);
				viewHolder.deviceShareState = (ImageView)convertView.findViewById(R.id.camera_device_share_state);
				viewHolder.deviceAuthorizState = (ImageView)convertView.findViewById(R.id.camera_device_authoriz_state);
				viewHolder.deviceNervous = (TextView)convertView.findViewById(R.id.device_mode_nervous);
				viewHolder.deviceNormal = (TextView)convertView.findViewById(R.id.device_mode_normal);
				viewHolder.devicePrivate = (TextView)convertView.findViewById(R.id.device_mode_private);
				viewHolder.sceneLayout = convertView.findViewById(R.id.scene_layout);
				viewHolder.defendLayout = convertView.findViewById(R.id.defend_layout);
				viewHolder.defendOn = (TextView)convertView.findViewById(R.id.device_defend_on);
				viewHolder.defendOff = (TextView)convertView.findViewById(R.id.device_defend_off);
				viewHolder.sceneDialog = (ProgressBar) convertView.findViewById(R.id.device_scene_dialog);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final DeviceInfo info = mDeviceList.get(position);
			
			// Devices still in the SoftAP setup list show only their name. The scene buttons stay
			// visible but disabled, and there is no badge, toggle or spinner.
			if(SoftAPService.isSerialNumExistInVirtualList(info.serialNum)) {
				viewHolder.deviceName.setText(info.name);
				viewHolder.deviceShareState.setVisibility(View.GONE);
				viewHolder.deviceAuthorizState.setVisibility(View.GONE);
				viewHolder.sceneLayout.setVisibility(View.VISIBLE);
				viewHolder.defendLayout.setVisibility(View.GONE);
				viewHolder.sceneDialog.setVisibility(View.GONE);
				viewHolder.deviceNervous.setEnabled(false);
				viewHolder.deviceNormal.setEnabled(false);
				viewHolder.devicePrivate.setEnabled(false);
			} else {
				viewHolder.deviceName.setText(info.name);
				// Authorization takes precedence over sharing. An authorized device never shows
				// the share badge, and the scene text is shown for it when it is the selected
				// card.
				if (info.isAuthorizeToMe || info.isAuthorizeToOther) {
					if (info.isAuthorizeToMe) {
						viewHolder.deviceAuthorizState.setBackgroundResource(R.drawable.authorzied);
					} else {
						viewHolder.deviceAuthorizState.setBackgroundResource(R.drawable.authorzing);
					}
					viewHolder.deviceAuthorizState.setVisibility(View.VISIBLE);
					viewHolder.deviceShareState.setVisibility(View.GONE);
					viewHolder.sceneLayout.setVisibility(View.VISIBLE);
					if (position == mCurrentIndex) {
						mDeviceSceneText.setVisibility(View.VISIBLE);
					}
				} else {
					if (!info.isShareToMe && !info.isShareToOther) {
						viewHolder.deviceShareState.setVisibility(View.GONE);
						viewHolder.sceneLayout.setVisibility(View.VISIBLE);
						if (position == mCurrentIndex) {
							mDeviceSceneText.setVisibility(View.VISIBLE);
						}
					} else {
						if(info.isShareToMe) {
							viewHolder.deviceShareState.setBackgroundResource(R.drawable.camera_share_state_to_me);
							if (position == mCurrentIndex) {
								mDeviceSceneText.setVisibility(View.GONE);
							}
						} else {
							viewHolder.deviceShareState.setBackgroundResource(R.drawable.camera_share_state_to_other);
						}
						viewHolder.deviceShareState.setVisibility(View.VISIBLE);
					}
					viewHolder.deviceAuthorizState.setVisibility(View.GONE);
				}
				
				// For type 0 the first channel's name replaces the device name. This is the name
				// the shortening step at the end works on.
				if(info.type == 0) {
					viewHolder.deviceName.setText(info.channelList[0].name);
				} 
					
				if (info.isOldVersion) {
					//老设备，隐藏情景模式
					viewHolder.sceneLayout.setVisibility(View.GONE);
					viewHolder.defendLayout.setVisibility(View.VISIBLE);
					
					viewHolder.defendOff.setEnabled(true);
					viewHolder.defendOn.setEnabled(true);
					
					// Only the segment that is not active gets a click listener. Tapping "off"
					// while armed disarms the device, and tapping "on" while disarmed arms it.
					if (info.isDefinded) {
						viewHolder.defendOn.setBackgroundResource(R.drawable.sc_left_pressed);
						viewHolder.defendOff.setBackgroundResource(R.drawable.sc_right);
						viewHolder.defendOff.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								defenderByDevice(info, true);
							}
						});
						
					} else {
						viewHolder.defendOff.setBackgroundResource(R.drawable.sc_right_pressed);
						viewHolder.defendOn.setBackgroundResource(R.drawable.sc_left);
						viewHolder.defendOn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								defenderByDevice(info, false);
							}
						});
					}
					
					viewHolder.defendOff.setPadding(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop);
					viewHolder.defendOn.setPadding(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop);
					
				} else {
					if(info.isShareToMe) {
						viewHolder.sceneLayout.setVisibility(View.GONE);
						if (position == mCurrentIndex) {
							mDeviceSceneText.setVisibility(View.GONE);
						}
					} else {
						viewHolder.sceneLayout.setVisibility(View.VISIBLE);
						if (position == mCurrentIndex) {
							mDeviceSceneText.setVisibility(View.VISIBLE);
						}
					}
					viewHolder.defendLayout.setVisibility(View.GONE);
					
					viewHolder.deviceNervous.setEnabled(true);
					viewHolder.deviceNervous.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// && binds tighter than ||, so a device shared to the user is always
							// refused, while an authorized device is refused only when
							// shareFunction is empty or lacks "configure". Owned devices go
							// straight to the time picker.
							if (info.isShareToMe || info.isAuthorizeToMe
									&& (TextUtils.isEmpty(info.shareFunction)
									|| !info.shareFunction.contains("configure"))) {
								DialogHelper.instance().showToast(TabCameraActivity.this,
										R.string.common_msg_no_permission);
								return;
							}
							showDateTimePicker("nervous");
						}
					});
					viewHolder.deviceNormal.setEnabled(true);
					viewHolder.deviceNormal.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (info.isShareToMe || info.isAuthorizeToMe
									&& (TextUtils.isEmpty(info.shareFunction)
									|| !info.shareFunction.contains("configure"))) {
								DialogHelper.instance().showToast(TabCameraActivity.this,
										R.string.common_msg_no_permission);
								return;
							}
							showDateTimePicker("normal");
						}
					});
					viewHolder.devicePrivate.setEnabled(true);
					viewHolder.devicePrivate.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (info.isShareToMe || info.isAuthorizeToMe
									&& (TextUtils.isEmpty(info.shareFunction)
									|| !info.shareFunction.contains("configure"))) {
								DialogHelper.instance().showToast(TabCameraActivity.this,
										R.string.common_msg_no_permission);
								return;
							}
							showDateTimePicker("private");
						}
					});
					
					// The spinner is shown and the buttons hidden by default. Only the selected
					// card with a cached scene result changes this below, so other cards keep the
					// spinner.
					viewHolder.sceneDialog.setVisibility(View.VISIBLE);
					viewHolder.sceneLayout.setVisibility(View.GONE);
					viewHolder.deviceNervous.setBackgroundResource(R.drawable.sc_left);
					viewHolder.deviceNormal.setBackgroundResource(R.drawable.sc_middle);
					viewHolder.devicePrivate.setBackgroundResource(R.drawable.sc_right);
					
					// deviceMode is global to the activity, not per device. A null or unknown mode
					// highlights "normal".
					if("nervous".equalsIgnoreCase(deviceMode)){
						viewHolder.deviceNervous.setBackgroundResource(R.drawable.sc_left_pressed);
					} else if("private".equalsIgnoreCase(deviceMode)){
						viewHolder.devicePrivate.setBackgroundResource(R.drawable.sc_right_pressed);
					} else {
						viewHolder.deviceNormal.setBackgroundResource(R.drawable.sc_middle_pressed);
					}
					
					// For the selected card, a loaded scene (isGet 1) replaces the spinner with
					// the buttons unless the device is shared to the user. A failed load (isGet 0)
					// hides both.
					if(position == mCurrentIndex && timeHandler != null){
						if(timeHandler.isGet == 1){
							viewHolder.sceneDialog.setVisibility(View.GONE);
							if(info.isShareToMe){
								viewHolder.sceneLayout.setVisibility(View.GONE);
								mDeviceSceneText.setVisibility(View.GONE);
							} else {
								viewHolder.sceneLayout.setVisibility(View.VISIBLE);
								mDeviceSceneText.setVisibility(View.VISIBLE);
							}
						} else if(timeHandler.isGet == 0){
							viewHolder.sceneDialog.setVisibility(View.GONE);
							viewHolder.sceneLayout.setVisibility(View.GONE);
						}
					}
					
					viewHolder.deviceNervous.setPadding(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop);
					viewHolder.deviceNormal.setPadding(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop);
					viewHolder.devicePrivate.setPadding(mPaddingLeft, mPaddingTop, mPaddingLeft, mPaddingTop);
				}
				
				// An offline device overrides all of the above. Every control is disabled, and the
				// toggle, buttons and spinner are hidden.
				if (info.isOnline == 0) {
					viewHolder.defendOff.setEnabled(false);
					viewHolder.defendOn.setEnabled(false);
					viewHolder.deviceNervous.setEnabled(false);
					viewHolder.deviceNormal.setEnabled(false);
					viewHolder.devicePrivate.setEnabled(false);
					viewHolder.sceneDialog.setVisibility(View.GONE);
					viewHolder.sceneLayout.setVisibility(View.GONE);
					viewHolder.defendLayout.setVisibility(View.GONE);
				}
				
				String strDName = (String)viewHolder.deviceName.getText();
				// Names longer than 10 characters keep their first 2 and last 5 characters. For
				// example, "LivingRoomCamera" becomes "Li...amera".
				if(strDName.length()>10) {
					String strFirst = strDName.substring(0,2);
					String strLast = strDName.substring(strDName.length()-5, strDName.length());
					strDName = strFirst + "..." + strLast;
					viewHolder.deviceName.setText(strDName);
				}
			}
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView deviceShareState;
			ImageView deviceAuthorizState;
			TextView deviceName;
			TextView deviceNervous;
			TextView deviceNormal;
			TextView devicePrivate;
			View sceneLayout;
			View defendLayout;
			TextView defendOn;
			TextView defendOff;
			ProgressBar sceneDialog;
		}
	}
	
	/**
	 * Builds one card per channel of the device at mCurrentIndex, with a snapshot, name, online
	 * state and preview/playback buttons. Any change of mCurrentIndex must be followed by
	 * notifyDataSetChanged so the count and cards match the new device.
	 */
	private class GalleryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public GalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			
			// The count is the selected device's channel count, so mCurrentIndex must be valid
			// whenever the list is not empty.
			return mDeviceList.isEmpty() ? 0 : mDeviceList.get(mCurrentIndex).channelList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tab_camera_item, null);
				// Cards keep a 4:3 ratio. A 680 px width gives 510 px height.
				Gallery.LayoutParams params = new Gallery.LayoutParams(mImageWidth, mImageWidth * 3 / 4);
				convertView.setLayoutParams(params);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView)convertView.findViewById(R.id.camera_name);
				viewHolder.state = (TextView)convertView.findViewById(R.id.camera_state);
				viewHolder.image = (ImageView)convertView.findViewById(R.id.camera_photo);
				viewHolder.preview = convertView.findViewById(R.id.camera_preview);
				viewHolder.playback = convertView.findViewById(R.id.camera_playback);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final DeviceInfo info = mDeviceList.get(mCurrentIndex);
			
			// A device still in SoftAP setup shows an "initialising" state on a black image, with
			// both buttons disabled.
			if(SoftAPService.isSerialNumExistInVirtualList(info.serialNum)) {
				viewHolder.name.setText(info.name);
				viewHolder.state.setText(mRes.getString(R.string.softap_in_init));
				viewHolder.state.setTextSize(18f);
				viewHolder.preview.setEnabled(false);
				viewHolder.playback.setEnabled(false);
				viewHolder.image.setImageBitmap(null);
				viewHolder.image.setBackgroundColor(Color.BLACK);
			} else {
				final ChannelInfo channel = info.channelList[position];
				final String deviceId = channel.deviceCode;
				final int num = channel.num;
				viewHolder.name.setText(channel.name);
				
				if (channel.isOnline == 1) {
					viewHolder.state.setVisibility(View.GONE);
					viewHolder.preview.setEnabled(true);
					viewHolder.preview.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Video opens only after a scene fetch has finished (an old-version device has
							// no scene, so only its rights are checked). A failed fetch, a
							// missing "videoMonitor" right on shared or authorized devices, or the
							// private mode each block it with a toast. While timeHandler is null
							// the user is told the mode is still being fetched.
							if(info.isOldVersion || timeHandler != null && (timeHandler == null || timeHandler.isGet == 0 ||timeHandler.isGet == 1)){
								if(!info.isOldVersion && timeHandler != null && timeHandler.isGet == 0){
									DialogHelper.instance().showToast(TabCameraActivity.this, R.string.tssa_mode_getting_failed);
								}else if((info.isAuthorizeToMe || info.isShareToMe) && (TextUtils.isEmpty(info.shareFunction) || !info.shareFunction.contains("videoMonitor"))){
									DialogHelper.instance().showToast(TabCameraActivity.this, R.string.common_msg_no_permission);
								}else{
									if (!info.isOldVersion && deviceMode != null && deviceMode.equals("private")){
										DialogHelper.instance().showToast(TabCameraActivity.this, R.string.cannot_watch_video_in_private_period);
									}else{
										openPreview(deviceId, num);
									}
								}
							}else{
								DialogHelper.instance().showToast(TabCameraActivity.this, R.string.tssa_mode_getting);
							}
						}
					});
					
					viewHolder.playback.setEnabled(true);
					viewHolder.playback.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same gates as preview, in the same order, except that the shared or
							// authorized right checked is "videoRecord" instead of "videoMonitor".
							if(info.isOldVersion || timeHandler != null && (timeHandler == null || timeHandler.isGet == 0 ||timeHandler.isGet == 1)){
								if(!info.isOldVersion && timeHandler != null && timeHandler.isGet == 0){
									DialogHelper.instance().showToast(TabCameraActivity.this, R.string.tssa_mode_getting_failed);
								}else if((info.isAuthorizeToMe || info.isShareToMe) && (TextUtils.isEmpty(info.shareFunction) || !info.shareFunction.contains("videoRecord"))){
									DialogHelper.instance().showToast(TabCameraActivity.this, R.string.common_msg_no_permission);
								}else{
									if (!info.isOldVersion && deviceMode != null && deviceMode.equals("private")){
										DialogHelper.instance().showToast(TabCameraActivity.this, R.string.cannot_watch_video_in_private_period);
									}else{
										openPlayback(deviceId, num);
									}
								}
							}else{
								DialogHelper.instance().showToast(TabCameraActivity.this, R.string.tssa_mode_getting);
							}
						}
					});
				} else {
					viewHolder.preview.setEnabled(false);
					viewHolder.playback.setEnabled(false);
					viewHolder.state.setVisibility(View.VISIBLE);
					viewHolder.state.setText(R.string.camera_offline);
				}
				String url = channel.picPath; // 小图
				 // The snapshot is loaded asynchronously from the channel's picPath with the
				 // app-wide display options.
				 ImageLoader.getInstance().displayImage(url, viewHolder.image, App.options);
				
				// The first real channel card drawn ends the loading indicator shown in onCreate.
				tabcameraProgressBar.setVisibility(View.GONE);
			}
			
			return convertView;
			
		}
		
		class ViewHolder {
			TextView name;
			TextView state;
			ImageView image;
			View preview;
			View playback;
		}
	
	}
	
		/**
		 * Receives the download refresh and the one-second countdown ticks. The Timer thread only
		 * sends messages, so all counter and view updates happen on this handler's thread.
		 */
		@SuppressLint("HandlerLeak")
		private final Handler mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOAD_FINISH:
					mAdapter.notifyDataSetChanged();
					break;
				case TIME_RECORD:
					try {
						// Each tick removes one second. Once the count passes below -3, or the
						// scene is gone, ticks change nothing more.
						recordCount--;
						
						if(timeHandler == null || recordCount < -3){
							return;
						}
						
						// Three ticks after the count reaches zero, the mode is expected to have
						// switched, so the scene is requested again. That happens only once,
						// because later ticks stop at the check above.
						if(recordCount == -3) {
							Utils.getDeviceScene(getApplicationContext(),
								mDeviceList.get(mCurrentIndex).deviceCode);
						}
						
						// The seconds are split into days, hours, minutes and seconds, with every
						// field but days padded to two digits. For example, 90061 gives minute
						// 1501, then hour 25 and minute 1, then day 1 and hour 1, and second 1,
						// shown as 1天01小时01分01秒.
						int minute = recordCount/60;
						int hour = 0;
						if(minute >= 60){
							hour = minute / 60;
							minute = minute % 60;
						}
						int day= 0;
						if(hour >= 24){
							day = hour /24;
							hour = hour % 24;
						}
						int second = recordCount % 60 ;
						timeRecordTip = ""+day+"天"+(hour<10?("0"+hour):hour)+"小时"+(minute<10?("0"+minute):minute)+"分"+(second<10?("0"+second):second)+"秒";
						
						if(mDeviceSceneText != null){
							// During the three seconds after zero, a "computing" message replaces
							// the countdown.
							if(recordCount<0){
								mDeviceSceneText.setText(R.string.scene_time_computing);
							} else {
								mDeviceSceneText.setText(new StringBuilder(mDeviceModeText).append(timeRecordTip).toString());
							}
						}
						
						// When the cached mode differs from the one drawn, the device cards are
						// redrawn so the pressed scene button follows it.
						if(timeHandler.currentMode != null && !timeHandler.currentMode.equals(deviceMode)) {
							deviceMode = timeHandler.currentMode;
							mDeviceAdapter.notifyDataSetChanged();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				default:
					break;
				}
			}
		};
		
		/**
		 * Handles three app broadcasts: a new device list, a request to jump to a given device and
		 * channel, and a scene-mode result for a device.
		 */
		private class Broadcast extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				// Device list changed. The list is reloaded, the empty or content view is swapped
				// in, both carousels are reset to their first items, and the first device's scene
				// and channel indicator are loaded.
				if(action.equals(App.ACTION_INTENT_DEVICE)) {
					refreshDeviceList();
					if(mDeviceList.isEmpty()) {
						if(mNullView != null) {
							tabcameraProgressBar.setVisibility(View.GONE);
							mNullView.setVisibility(View.VISIBLE);
							mContentView.setVisibility(View.GONE);
						}
					} else {
						if(mNullView != null) {
							mNullView.setVisibility(View.GONE);
							mContentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					
					if(mDeviceAdapter != null) {
						
						mDeviceAdapter.notifyDataSetChanged();
						
						// mCurrentIndex is already 0 from refreshDeviceList, so the arrows are set
						// from it directly: the previous arrow is hidden, and the next arrow is
						// hidden too when there is only one device.
						mDeviceGallery.setSelection(0);
						mDevicePre.setVisibility(View.VISIBLE);
						mDeviceNext.setVisibility(View.VISIBLE);
						if(mCurrentIndex==0){
							mDevicePre.setVisibility(View.INVISIBLE);
						}
						if(mCurrentIndex==mDeviceList.size()-1){
							mDeviceNext.setVisibility(View.INVISIBLE);
						}
						
						mDeviceAdapter.notifyDataSetChanged();
					}
					
					// getScene(0) is called directly, not left to the selection listener, so the
					// scene and countdown restart even when item 0 was already selected.
					if (!mDeviceList.isEmpty()) {
						getScene(0);
						getChannelCountView(mDeviceList.get(mCurrentIndex).channelList.length);
					}
					DialogHelper.instance().dismissProgressDialog();
				} else if(action.equals(App.ACTION_INTENT_ITEM_CLICK)) {
					// Selects the device whose code matches the extra "deviceCode" and then its
					// channel "channelNum", which defaults to 0. An unknown code changes nothing.
					String deviceCode = intent.getStringExtra("deviceCode");
					int channelNum = intent.getIntExtra("channelNum", 0);
					int len = mDeviceList.size();
					for(int i = 0; i < len; i++) {
						DeviceInfo info = mDeviceList.get(i);
						if(info.deviceCode.equals(deviceCode)) {
							mCurrentIndex = i;
							mDeviceAdapter.notifyDataSetChanged();
							mAdapter.notifyDataSetChanged();
							mDeviceGallery.setSelection(i, true);
							mGallery.setSelection(channelNum, true);
							break;
						}
					}
				} else if(action.equals(App.ACTION_INTENT_DEVICE_SCENE)){
					
					try {
						// A scene result is applied only if it belongs to the selected device. A
						// missing "devicecode" extra is accepted as belonging to the current
						// device.
						if(mCurrentIndex > mDeviceList.size() - 1){
							return;
						}
						
						if(intent.getStringExtra("devicecode") != null && 
								!intent.getStringExtra("devicecode").equals(mDeviceList.get(mCurrentIndex).deviceCode)){
							return;
						}
						
						timeHandler = App.getDeviceScene(mDeviceList.get(mCurrentIndex).deviceCode);
						
						if(timeHandler == null){
							return;
						}
						
						// A loaded scene restarts the countdown from its fresh remaining time, or
						// shows "whole period" above the one-week limit. Any other state shows
						// "get failed". The cards are redrawn in every case so the spinner is
						// replaced.
						if(timeHandler.isGet == 1){
							StopRecordTime();
							
							recordCount = timeHandler.getTimeRecord_New();
							if(recordCount > 7*24*3600 - 10 ){
								mDeviceSceneText.setText(mRes.getString(R.string.tca_all_period_is_this_status));
								if(timeHandler.currentMode != null && !timeHandler.currentMode.equals(deviceMode)) {
									deviceMode = timeHandler.currentMode;
									mDeviceAdapter.notifyDataSetChanged();
								}
							} else {
								StartRecordTime();
							}
						} else {
							mDeviceSceneText.setText(mRes.getString(R.string.get_failed));
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					mDeviceAdapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Registers for the three broadcasts handled by Broadcast. It is called once in onCreate
		 * and undone by unRegister in clear.
		 */
		private void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_INTENT_DEVICE);
			filter.addAction(App.ACTION_INTENT_ITEM_CLICK);
			filter.addAction(App.ACTION_INTENT_DEVICE_SCENE);
			
			mBroadcast = new Broadcast();
			registerReceiver(mBroadcast, filter);
		}
		
		/**
		 * The reference is cleared after unregistering, so a second call does nothing.
		 */
		private void unRegister() {
			if (mBroadcast != null)	{
	    		unregisterReceiver(mBroadcast);
	    		mBroadcast = null;
	    	}
		}
		
		/**
		 * Takes the mode from timeHandler, which callers have already checked is not null, and
		 * starts at most one Timer. It fires every 1000 ms after a 1000 ms delay. A daemon
		 * Timer(true) does not keep the process alive on its own.
		 */
		private void StartRecordTime(){
			
			deviceMode = timeHandler.currentMode;
			if(timer == null && recordCount > -3){
				task = new TimerTask(){
					@Override
					public void run() {
						mHandler.sendEmptyMessage(TIME_RECORD);
					}
				};
				timer = new Timer(true);
				timer.schedule(task, 1000, 1000);
			}
			
		}
		
		/**
		 * Resets recordCount to -1 and cancels the task and timer. Clearing timer lets the next
		 * StartRecordTime create a new one.
		 */
		private void StopRecordTime(){
			recordCount = -1;
			if(task != null){
				task.cancel();
				task = null;
			}
			if(timer != null){
				timer.cancel();
				timer = null;
			}
		}
		
		/**
		 * Shows the end-time picker for a one-off scene change to type ("nervous", "normal" or
		 * "private"). On confirm it checks that the chosen time is not in the past. It then sends
		 * the change from now until that time on mNetThread and asks for the scene again when the
		 * result is 1.
		 */
		public void showDateTimePicker(final String type) {
			
			long tmpTime = System.currentTimeMillis();
			
			// ignore taps within 500 ms of the last opening
			if((tmpTime-this.currentTime)<500){
				return;
			}
			
			LayoutInflater inflater = LayoutInflater.from(this);
			final View timepickerview = inflater.inflate(R.layout.main_activity_daytime_select_layout, null);
			timepickerview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
			ScreenInfo screenInfo = new ScreenInfo(this);
			wheelMain = new WheelMain(timepickerview,true,this);
			wheelMain.screenheight = screenInfo.getHeight();
			
			TextView statusDescription_1 = (TextView) timepickerview.findViewById(R.id.status_description_1);
			TextView statusDescription_2 = (TextView) timepickerview.findViewById(R.id.status_description_2);
			// Any type other than "nervous" or "private" gets the "normal" descriptions.
			if(type.equalsIgnoreCase("nervous")){
				statusDescription_1.setText(mRes.getString(R.string.tca_nervous_tip1));
				statusDescription_2.setText(mRes.getString(R.string.tca_nervous_tip2));
			} else if(type.equalsIgnoreCase("private")){
				statusDescription_1.setText(mRes.getString(R.string.tca_private_tip1));
				statusDescription_2.setText(mRes.getString(R.string.tca_private_tip2));
			} else {
				statusDescription_1.setText(mRes.getString(R.string.tca_normal_tip1));
				statusDescription_2.setText(mRes.getString(R.string.tca_normal_tip2));
			}
			
			// The wheels start at the current hour and minute.
			Calendar calendar = Calendar.getInstance();
			int cur_hour = calendar.get(Calendar.HOUR_OF_DAY);
			int cur_minute = calendar.get(Calendar.MINUTE);
			wheelMain.setTime(cur_hour, cur_minute);
			
			// show() comes before setContentView, so the custom layout replaces the builder's
			// empty dialog. setCancelable(false) leaves the two buttons as the only way to close
			// it.
			dialog = new AlertDialog.Builder(this).show();
			dialog.setContentView(timepickerview);
			dialog.setCancelable(false);
			dialog.getWindow().setGravity(Gravity.CENTER);
			
			// The debounce time is taken after the dialog is up, so quick repeat taps on a scene
			// button open only one picker.
			this.currentTime = System.currentTimeMillis();
			
			Button btn = (Button) timepickerview.findViewById(R.id.btn_sure);
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// getCustomTime returns a "yyyy-MM-dd HH:mm:ss" string, which is parsed with
					// the same pattern here and sent unchanged to setOnceDeviceScene.
					String endTime = wheelMain.getCustomTime();
					try {
						Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endTime);
						// Difference in milliseconds between the chosen end and now. A negative
						// value means the end is already past, so a toast is shown and the dialog
						// stays open.
						int timeRecord = (int)(d.getTime() - new Date().getTime());
						if(timeRecord < 0){
							DialogHelper.instance().showToast(
									TabCameraActivity.this, mRes.getString(R.string.tca_endtime_before_currenttime));
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// While a worker thread is still alive the tap does nothing and the dialog
					// stays open. Otherwise the previous worker is joined and a new request
					// starts.
					if(mNetThread == null || !mNetThread.isAlive()){
						cancelThread();
						DialogHelper.instance().showProgressDialog(TabCameraActivity.this, false);
						mNetThread = new Thread(){
							public void run() {
								try{
									// The begin time is taken on the worker when the request is
									// sent, in the same format as the end time.
									String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
									int result = timeHandler.setOnceDeviceScene(
												mDeviceList.get(mCurrentIndex).DMSIp, mDeviceList.get(mCurrentIndex).DMSPort,
												mDeviceList.get(mCurrentIndex).deviceCode, beginTime, endTime, type);
									
									// Only a result of 1 counts as success and triggers a new
									// scene request for the selected device. Any other value, or
									// an exception, shows "set failed". The progress dialog is
									// dismissed on every path.
									if(result == 1){
										Utils.getDeviceScene(getApplicationContext(), mDeviceList.get(mCurrentIndex).deviceCode);
										
									} else {
										DialogHelper.instance().showToast(
												TabCameraActivity.this, mRes.getString(R.string.tca_set_failed));
									}
									DialogHelper.instance().dismissProgressDialog();
								} catch(Exception e){
									e.printStackTrace();
									DialogHelper.instance().showToast(
											TabCameraActivity.this, mRes.getString(R.string.tca_set_failed));
									DialogHelper.instance().dismissProgressDialog();
								}
							};
						};
						mNetThread.start();
						// The dialog closes as soon as the request starts. The outcome is reported
						// by toast or by the next scene broadcast.
						dialog.dismiss();
					}
				}
			});
			
			Button btn_cancle = (Button) timepickerview.findViewById(R.id.btn_cancle);
			btn_cancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
}
