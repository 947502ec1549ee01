/*
 * Shows the user's own devices, and devices shared with the "configure" function, in a two-column
 * grid, and runs firmware upgrades on them. getParentList fills mParentList from UserInfoHelper's
 * device map, adding type-0 devices as their first ChannelInfo and other devices as DeviceInfo. It
 * also sorts upgradable online devices into mNeedUpdateList (not yet started) or mUpdateList (in
 * progress). The update button asks a worker thread to fetch upgrade URLs and start each upgrade
 * through AVPlatformSDK. A Timer then polls progress every two seconds and posts REFRESH_PROGRESS
 * messages to mHandler, which drops finished devices and stops the timer once mUpdateList is
 * empty.
 */
package com.mm.android.hsy.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_UpdateDevice;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_UpdateDeviceProgress;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_UpdateDevice;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_UpdateDeviceProgress;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.db.DBHelper;
import com.mm.android.hsy.util.ThreadPoolFactory;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraManagerActivity extends BaseFragmentActivity {
	private Broadcast mBroadcast;
	/**
	 * Request code for the detail screen, plus the two message codes that mHandler handles.
	 */
	private static final int OPEN_DETAIL = 100;
	private static final int DOWNLOAD_FINISH = 101;
	private static final int REFRESH_PROGRESS = 102;

	/**
	 * Green marks the selected tile and the enabled update button; gray marks the button while
	 * upgrades are being started or polled.
	 */
	private static final int COLOR_GREEN = Color.rgb(143, 199, 14);
	private static final int COLOR_GRAY = Color.rgb(137, 137, 137);

	private DBHelper mDBHelper;
	private GridAdapter mAdapter;
	private GridView mGridView;
	private Thread mNetThread;
	/**
	 * Pixel width of one grid column, computed once in initData and used to size every thumbnail.
	 */
	private int mImageWidth;
	private boolean mNeedUpdate = false;
	private List<String> mDownLoadList = new ArrayList<String>();
	/**
	 * Holds a mix of ChannelInfo and DeviceInfo objects, so the adapter and the click listener
	 * branch on instanceof.
	 */
	private List<Object> mParentList = new ArrayList<Object>();
	/**
	 * Codes of upgradable devices whose upgrade has not started. The worker pairs the i-th code
	 * with the i-th URL returned by the web service, so this order matters.
	 */
	private List<String> mNeedUpdateList = new ArrayList<String>();
	/**
	 * A copy-on-write list, because the timer thread iterates it while the UI thread removes codes
	 * and the worker thread adds them. Iteration runs over a snapshot and cannot throw
	 * ConcurrentModificationException.
	 */
	private List<String> mUpdateList = new CopyOnWriteArrayList<String>();
	private View mUpdateView;

	/**
	 * Created with the activity, so messages from the timer and worker threads are handled on the
	 * main thread, where views may be touched.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_PROGRESS: {
				if (!isFinishing()) {
					Bundle bundle = msg.getData();
					int state = bundle.getInt("state");
					int progress = bundle.getInt("progress");
					String deviceCode = bundle.getString("deviceCode");
					// A state of 0 covers both an SDK state of 0 and a failed query, which the
					// timer reports as 0. A state of 2 with progress 100 counts as completion. Any
					// other combination, such as state 2 with progress 40, leaves the device in
					// mUpdateList so it is polled again.
					switch (state) {
					case 0:
						mUpdateList.remove(deviceCode);
						mNeedUpdateList.remove(deviceCode);
						// Clearing isUpdate and progress means a later getParentList no longer
						// puts this device in either update list.
						UserInfoHelper.getInstance().getDevice(deviceCode).isOnline = 0;
						UserInfoHelper.getInstance().getDevice(deviceCode).isUpdate = false;
						UserInfoHelper.getInstance().getDevice(deviceCode).progress = 0;
						if (mNeedUpdateList.isEmpty()) {
							mNeedUpdate = false;
							mUpdateView.setVisibility(View.GONE);
						}
						mAdapter.notifyDataSetChanged();
						break;
					case 2:
						if (progress == 100) {
							mUpdateList.remove(deviceCode);
							mNeedUpdateList.remove(deviceCode);
							UserInfoHelper.getInstance().getDevice(deviceCode).isOnline = 0;
							UserInfoHelper.getInstance().getDevice(deviceCode).isUpdate = false;
							UserInfoHelper.getInstance().getDevice(deviceCode).progress = 0;
							if (mNeedUpdateList.isEmpty()) {
								mNeedUpdate = false;
								mUpdateView.setVisibility(View.GONE);
							}
							mAdapter.notifyDataSetChanged();
						}
						break;
					}
					// Checked after every message while polling runs, so the button is re-enabled,
					// polling stops and the toast shows once, as soon as the last polled device is dropped.
					if (mUpdateList.isEmpty() && mTimerTask != null) {
						mUpdateView.setEnabled(true);
						mUpdateView.setBackgroundColor(COLOR_GREEN);
						stopTask();
						DialogHelper.instance().showToast(CameraManagerActivity.this, R.string.dev_manager_update_finish);
					}
				}
				break;
			}
			// Posted by the worker after it starts upgrades, so the progress spinners are redrawn
			// on the main thread.
			case DOWNLOAD_FINISH:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	private Timer mTimer;
	/**
	 * A non-null mTimerTask doubles as the "polling is running" flag, which startTask and the
	 * handler check.
	 */
	private TimerTask mTimerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_manager_grid);
		// The database is opened before initData, and initData runs before initUI, because initUI
		// reads mNeedUpdate and the adapter needs mImageWidth.
		mDBHelper = new DBHelper();
		mDBHelper.open(getApplicationContext());
		initData();
		initUI();
		register();
	}

	@Override
	protected void onDestroy() {
		// Every step in clear checks or resets its own state, so running it again after exit
		// already ran it does nothing for the timer, receiver or database.
		clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case OPEN_DETAIL:
			// The list is rebuilt only when the detail screen reports RESULT_OK.
			if (resultCode == RESULT_OK) {
				refresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through exit so that polling and the receiver are torn down before
		// finish.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initData() {
		Display display = getWindowManager().getDefaultDisplay();
		// Three paddings fit around two columns: left, middle and right. For example, a 1080 px
		// display with 20 px padding gives (1080 - 60) / 2 = 510.
		mImageWidth = (display.getWidth() - getResources().getDimensionPixelSize(R.dimen.grid_padding) * 3) / 2;
		getParentList();
	}

	/**
	 * Resets mNeedUpdate and mParentList, but not the two update lists, so codes already being
	 * upgraded survive a refresh.
	 */
	private void getParentList() {
		mNeedUpdate = false;
		mParentList.clear();
		Map<String, DeviceInfo> deviceMap = UserInfoHelper.getInstance().getDeviceList();
		if (deviceMap != null) {
			Iterator<Map.Entry<String, DeviceInfo>> it = deviceMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DeviceInfo> entry = it.next();
				DeviceInfo device = entry.getValue();
				// Devices shared to this user are skipped. Authorized devices are kept only when
				// their shareFunction contains "configure".
				if (!device.isShareToMe) {
					if (!device.isAuthorizeToMe || (!TextUtils.isEmpty(device.shareFunction) && device.shareFunction.contains("configure"))) {
						if (device.type == 0) {
							ChannelInfo[] channelList = device.channelList;
							// Assumes a type-0 device has at least one channel.
							mParentList.add(channelList[0]);
						} else {
							mParentList.add(device);
						}
						// A progress of 0 means the upgrade has not started. The worker sets
						// progress to 1 on a successful start, so after a refresh that device
						// resumes polling instead of being offered again.
						if (device.isUpdate && device.isOnline == 1) {
							// the lists are not cleared on refresh, so avoid adding a device twice
							if (device.progress == 0) {
								if (!mNeedUpdateList.contains(device.deviceCode)) {
									mNeedUpdateList.add(device.deviceCode);
								}
								mNeedUpdate = true;
							} else if (!mUpdateList.contains(device.deviceCode)) {
								mUpdateList.add(device.deviceCode);
							}
						}
					}
				}
			}
			// startTask does nothing if polling is already running.
			if (!mUpdateList.isEmpty()) {
				startTask();
			}
		}
	}

	private void refresh() {
		getParentList();
		mAdapter.notifyDataSetChanged();
		// The update button's visibility follows mNeedUpdate, as recomputed by getParentList.
		if (mNeedUpdate) {
			mUpdateView.setVisibility(View.VISIBLE);
		} else {
			mUpdateView.setVisibility(View.GONE);
		}
	}

	private void initUI() {
		initTitle();
		mUpdateView = findViewById(R.id.camera_manager_update);
		if (mNeedUpdate) {
			mUpdateView.setVisibility(View.VISIBLE);
		}
		mUpdateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled and grayed so that repeated taps cannot start the same upgrades twice
				// while the worker runs.
				mUpdateView.setEnabled(false);
				mUpdateView.setBackgroundColor(COLOR_GRAY);
				ThreadPoolFactory.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						// A blocking web call, so it runs on the thread pool and not on the UI
						// thread.
						List<String> urls = WebServiceHelper.getInstance().getDeviceUpgradeVersion(mNeedUpdateList);
						if (urls != null) {
							int len = urls.size();
							// The loop is bounded by the number of URLs returned, so only that
							// many codes from the front of mNeedUpdateList get an upgrade attempt.
							for (int i = 0; i < len; i++) {
								String deviceCode = mNeedUpdateList.get(i);
								DeviceInfo deviceInfo = UserInfoHelper.getInstance().getDevice(deviceCode);
								AVP_IN_UpdateDevice inParam = new AVP_IN_UpdateDevice();
								inParam.serverAddr = deviceInfo.DMSIp;
								inParam.serverPort = deviceInfo.DMSPort;
								inParam.deviceID = deviceInfo.deviceCode;
								inParam.updateURL = urls.get(i);
								AVP_OUT_UpdateDevice outParam = new AVP_OUT_UpdateDevice();
								boolean update = AVPlatformSDK.UpdateDevice(inParam, outParam);
								if (update) {
									// A successful start puts the code into mUpdateList. The code
									// stays in mNeedUpdateList until the handler sees the device
									// finish.
									deviceInfo.progress = 1;
									mUpdateList.add(deviceCode);
									deviceInfo.isUpdate = true;
								} else {
									DialogHelper.instance().showToast(CameraManagerActivity.this, getResources().getString(R.string.cma_update_fail) + deviceCode);
								}
							}
							if (mUpdateList.isEmpty()) {
								// Nothing started, so the button is re-enabled, posted to the UI
								// thread because views must not be touched from this worker.
								runOnUiThread(new Runnable() {
									public void run() {
										mUpdateView.setEnabled(true);
										mUpdateView.setBackgroundColor(COLOR_GREEN);
									}
								});
							} else {
								// Starts polling from the worker thread, then asks the handler to
								// redraw the grid so the new spinners appear.
								startTask();
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							}
						} else {
							DialogHelper.instance().showToast(CameraManagerActivity.this, R.string.dev_manager_update_get_failed);
						}
					}
				});
			}
		});
		mGridView = (GridView) findViewById(R.id.camera_manager_grid);
		mAdapter = new GridAdapter(CameraManagerActivity.this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object info = mParentList.get(position);
				String deviceCode;
				if (info instanceof DeviceInfo) {
					deviceCode = ((DeviceInfo) info).deviceCode;
				} else {
					deviceCode = ((ChannelInfo) info).deviceCode;
				}
				// Tiles whose device is being upgraded ignore taps. Otherwise the detail screen
				// opens for a result and the tapped tile is highlighted.
				if (!mUpdateList.contains(deviceCode)) {
					openDetailActivity(deviceCode);
					mAdapter.setSelectItem(position);
					// Forces every visible tile to redraw, so the previously selected tile loses
					// its green background.
					mAdapter.notifyDataSetInvalidated();
				}
			}
		});
	}

	private void initTitle() {
		// The left title button leaves through exit, and the right one opens the add-camera
		// screen.
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView center = (TextView) findViewById(R.id.title_center);
		center.setText(R.string.title_camera_manager);
		ImageView right = (ImageView) findViewById(R.id.title_right);
		right.setVisibility(View.VISIBLE);
		right.setImageResource(R.drawable.title_add);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddCamera();
			}
		});
	}

	/**
	 * Reads mParentList directly, so callers must notify it after changing that list. getItem
	 * returns the position, not the element.
	 */
	class GridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * A value of -1 means no tile is highlighted.
		 */
		private int selectedItem = -1;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setSelectItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}

		@Override
		public int getCount() {
			return mParentList.size();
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
			// Recycled views keep the previous item's state, so each optional element below is
			// reset to GONE before it is set for this position.
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.camera_manager_grid_item_more, null);
				holder = new ViewHolder();
				holder.root = convertView.findViewById(R.id.camera_item_root);
				holder.name = (TextView) convertView.findViewById(R.id.camera_item_text);
				holder.layout = convertView.findViewById(R.id.camera_item_layout);
				holder.channelImage1 = (ImageView) convertView.findViewById(R.id.camera_item_image1);
				holder.channelImage2 = (ImageView) convertView.findViewById(R.id.camera_item_image2);
				holder.channelImage3 = (ImageView) convertView.findViewById(R.id.camera_item_image3);
				holder.channelImage4 = (ImageView) convertView.findViewById(R.id.camera_item_image4);
				holder.channelCount = (TextView) convertView.findViewById(R.id.camera_item_dvr);
				holder.stateView = (ImageView) convertView.findViewById(R.id.camera_item_state);
				holder.defenderView = (ImageView) convertView.findViewById(R.id.camera_item_defender);
				holder.shareState = (ImageView) convertView.findViewById(R.id.cam_man_item_share_state);
				holder.authorizStateView = (ImageView) convertView.findViewById(R.id.cam_man_item_authoriz_state);
				holder.updateView = convertView.findViewById(R.id.cam_man_item_update);
				holder.updateProgress = (ProgressBar) convertView.findViewById(R.id.camera_item_dialog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.defenderView.setVisibility(View.GONE);
			if (selectedItem == position) {
				holder.root.setBackgroundColor(COLOR_GREEN);
			} else {
				holder.root.setBackgroundColor(Color.WHITE);
			}
			Object info = mParentList.get(position);
			holder.channelCount.setVisibility(View.GONE);
			holder.updateProgress.setVisibility(View.GONE);
			holder.updateView.setVisibility(View.GONE);
			if (info instanceof DeviceInfo) {
				holder.layout.setVisibility(View.VISIBLE);
				holder.channelImage2.setVisibility(View.VISIBLE);
				DeviceInfo device = (DeviceInfo) info;
				holder.name.setText(device.name);
				// A multi-channel device shows up to four thumbnails, one per channel. Each is
				// half a column wide with a 4:5 height, so a 510 px column gives 255 x 204.
				ImageView[] views = new ImageView[] { holder.channelImage1, holder.channelImage2, holder.channelImage3, holder.channelImage4 };
				int len;
				if (views.length > device.channelList.length) {
					len = device.channelList.length;
				} else {
					len = views.length;
				}
				for (int i = 0; i < len; i++) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) views[i].getLayoutParams();
					params.width = mImageWidth / 2;
					params.height = params.width * 4 / 5;
					views[i].setLayoutParams(params);
					ChannelInfo channel = device.channelList[i];
					String url = channel.picPath;
					ImageLoader.getInstance().displayImage(url, views[i], App.options);
				}
				holder.channelCount.setVisibility(View.VISIBLE);
				// The count shows the total number of channels, even when there are more than four
				// thumbnails.
				holder.channelCount.setText("" + device.channelList.length);
				if (device.isOnline == 1) {
					holder.stateView.setImageResource(R.drawable.cam_man_state_h);
				} else {
					holder.stateView.setImageResource(R.drawable.cam_man_state_n);
				}
				if (device.isDefinded) {
					holder.defenderView.setImageResource(R.drawable.cam_man_def_h);
				} else {
					holder.defenderView.setImageResource(R.drawable.cam_man_def_n);
				}
				holder.defenderView.setVisibility(View.VISIBLE);
				if (device.isUpdate && device.isOnline == 1) {
					holder.updateView.setVisibility(View.VISIBLE);
				}
				// The spinner shows while the device is being polled, or when isOnline is 3.
				if (mUpdateList.contains(device.deviceCode) || device.isOnline == 3) {
					holder.updateProgress.setVisibility(View.VISIBLE);
				}
				if (device.isShareToOther) {
					holder.shareState.setVisibility(View.VISIBLE);
				} else {
					holder.shareState.setVisibility(View.GONE);
				}
				if (device.isAuthorizeToOther) {
					holder.authorizStateView.setVisibility(View.VISIBLE);
				} else {
					holder.authorizStateView.setVisibility(View.GONE);
				}
			} else {
				// A channel tile shows a single full-column thumbnail, for example 510 x 408, and
				// hides the extra image slots.
				holder.layout.setVisibility(View.GONE);
				holder.channelImage2.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.channelImage1.getLayoutParams();
				params.width = mImageWidth;
				params.height = mImageWidth * 4 / 5;
				holder.channelImage1.setLayoutParams(params);
				ChannelInfo channel = (ChannelInfo) info;
				// Upgrade, share and authorization flags come from the owning device, looked up by
				// the channel's deviceCode.
				DeviceInfo deviceInfo = UserInfoHelper.getInstance().getDevice(channel.deviceCode);
				holder.name.setText(channel.name);
				String url = channel.picPath;
				ImageLoader.getInstance().displayImage(url, holder.channelImage1, App.options);
				if (channel.isOnline == 1) {
					holder.stateView.setImageResource(R.drawable.cam_man_state_h);
				} else {
					holder.stateView.setImageResource(R.drawable.cam_man_state_n);
				}
				if (channel.isDefinded) {
					holder.defenderView.setImageResource(R.drawable.cam_man_def_h);
				} else {
					holder.defenderView.setImageResource(R.drawable.cam_man_def_n);
				}
				holder.defenderView.setVisibility(View.VISIBLE);
				if (mUpdateList.contains(channel.deviceCode) || deviceInfo.isOnline == 3) {
					holder.updateProgress.setVisibility(View.VISIBLE);
				}
				DeviceInfo device =  UserInfoHelper.getInstance().getDevice(channel.deviceCode);
				if (device.isUpdate && device.isOnline == 1) {
					holder.updateView.setVisibility(View.VISIBLE);
				}
				if (device.isShareToOther) {
					holder.shareState.setVisibility(View.VISIBLE);
				} else {
					holder.shareState.setVisibility(View.GONE);
				}
				if (device.isAuthorizeToOther) {
					holder.authorizStateView.setVisibility(View.VISIBLE);
				} else {
					holder.authorizStateView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			View root;
			View layout;
			TextView name;
			TextView channelCount;
			ImageView channelImage1;
			ImageView channelImage2;
			ImageView channelImage3;
			ImageView channelImage4;
			ImageView stateView;
			ImageView defenderView;
			ImageView shareState;
			ImageView authorizStateView;
			View updateView;
			ProgressBar updateProgress;
		}
	}

	private void register() {
		// Listens only for App.ACTION_INTENT_DEVICE, which triggers a rebuild of the grid.
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_INTENT_DEVICE);
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);
	}

	private void unRegister() {
		// Nulling the field lets clear run twice without unregistering the receiver a second time.
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may call refresh
	 * directly.
	 */
	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(App.ACTION_INTENT_DEVICE)) {
				refresh();
			}
		}
	}

	/**
	 * Returns null when the SDK call fails. The timer turns that into a state-0 message, which
	 * drops the device from polling.
	 */
	private AVP_OUT_UpdateDeviceProgress getUpdateProgress(DeviceInfo device) {
		AVP_IN_UpdateDeviceProgress inParam = new AVP_IN_UpdateDeviceProgress();
		inParam.serverAddr = device.DMSIp;
		inParam.serverPort = device.DMSPort;
		inParam.deviceID = device.deviceCode;
		AVP_OUT_UpdateDeviceProgress outParam = new AVP_OUT_UpdateDeviceProgress();
		if (!AVPlatformSDK.GetUpgradeDeviceProcess(inParam, outParam)) {
			outParam = null;
		}
		return outParam;
	}

	/**
	 * Runs on the Timer's own thread and only queries the SDK; every UI and list change is posted
	 * to mHandler as one message per device.
	 */
	class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (!mUpdateList.isEmpty()) {
					for (String deviceCode : mUpdateList) {
						DeviceInfo deviceInfo = UserInfoHelper.getInstance().getDevice(deviceCode);
						AVP_OUT_UpdateDeviceProgress progress = getUpdateProgress(deviceInfo);
						if (progress != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("state", progress.state);
							bundle.putInt("progress", progress.progress);
							bundle.putString("deviceCode", deviceCode);
							Message msg = mHandler.obtainMessage();
							msg.what = REFRESH_PROGRESS;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("state", 0);
							bundle.putString("deviceCode", deviceCode);
							Message msg = mHandler.obtainMessage();
							msg.what = REFRESH_PROGRESS;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startTask() {
		// The null check prevents a second Timer. The first poll runs 2 s after start, then every
		// 2 s.
		if (mTimerTask == null) {
			mTimer = new Timer();
			mTimerTask = new UpdateTimerTask();
			mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2000);
		}
	}

	private void stopTask() {
		// Cancels the task and the Timer and nulls both, so a later startTask creates fresh ones.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void exit() {
		// The grid is hidden before cleanup. onDestroy will call clear again, and its null checks
		// make that second pass skip.
		mGridView.setVisibility(View.GONE);
		clear();
		finish();
	}

	private void clear() {
		stopTask();
		DialogHelper.instance().dismissProgressDialog();
		unRegister();
		cancelThread();
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
	}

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

	private void openAddCamera() {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), CameraAddActivity.class);
		// Tells the add screen that it was opened from this manager.
		i.putExtra("isManager", true);
		startActivity(i);
	}

	private void openDetailActivity(String deviceId) {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), CameraDetailActivity.class);
		i.putExtra("deviceCode", deviceId);
		// Started for a result so that onActivityResult can refresh the grid after device details
		// change.
		startActivityForResult(i, OPEN_DETAIL);
	}
}
