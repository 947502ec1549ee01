/*
 * Shows one device, looked up in UserInfoHelper by the "deviceCode" intent extra, and lets the
 * user rename it or its channels, open the Wi-Fi, time-section, sharing and authorization screens,
 * start a firmware upgrade, or delete it. An upgrade runs in stages: update() fetches an upgrade
 * URL and calls AVPlatformSDK.UpdateDevice on a pool thread. startTask() then polls
 * GetUpgradeDeviceProcess from a Timer thread, and UpdateTimerTask forwards each reading to
 * mHandler, which updates the version row on the main thread and stops polling once the upgrade is
 * done. mDeviceInfo is read and changed from both threads. mIsUpdated makes exit and onDestroy
 * return RESULT_OK, and mCleared stops a late upgrade reply from starting a timer after clear().
 * Deletion runs on a pool thread; for a device still shared to others it first revokes each share,
 * then deletes the device and broadcasts App.ACTION_INTENT_DEVICE.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_UpdateDevice;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_UpdateDeviceProgress;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_UpdateDevice;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_UpdateDeviceProgress;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.ThreadPoolFactory;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.widget.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机详细界面
 */
public class CameraDetailActivity extends BaseFragmentActivity {
	/**
	 * The device on screen; it is re-read from the cache after a rename, and its progress,
	 * isUpdate, isOnline and version fields are changed as an upgrade runs. When the lookup finds
	 * nothing it is null and initUI sets up only the title.
	 */
	private DeviceInfo mDeviceInfo;

	/**
	 * Indicator views beside each row; they are made INVISIBLE when their row is disabled, as for
	 * an offline device or during an upgrade.
	 */
	private View mNameSub;
	private View mUpdateSub;
	private View mUpdateIcon;
	private View mWifiSub;
	private View mTimeSub;

	private TextView mNameText;
	private View mNameEdit;
	private TextView mTypeText;
	private TextView mSerialText;
	private TextView mVersionText;
	private TextView mWifiText;
	private View mWifiLayout;
	private View mDeviceUpdate;

	private View mChannelLayout;
	private ListView mChannelList;
	private ChannelAdapter mAdapter;
	private TextView mChannelText;
	private TextView mChannelArrow;

	private List<String> mDownLoadList = new ArrayList<String>();

	/**
	 * Becomes true once an upgrade is started or finishes, so exit() and onDestroy() report
	 * RESULT_OK to the calling screen.
	 */
	private boolean mIsUpdated = false;

	/**
	 * OPEN_RENAME and OPEN_WIFI are request codes for startActivityForResult; the other three are
	 * message codes for mHandler.
	 */
	private static final int OPEN_RENAME = 100;
	private static final int OPEN_WIFI = 101;
	private static final int DOWNLOAD_FINISH = 102;
	private static final int REFRESH_PROGRESS = 103;
	private static final int START_UPDATE = 104;

	/**
	 * Exists only between startTask() and stopTask(); its task runs on the Timer's own thread, not
	 * the main thread.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Set by clear() and checked before a timer is started from the upgrade worker's callback.
	 */
	private boolean mCleared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camrea_device_detail);
		initData();
		initUI();
	}

	@Override
	protected void onDestroy() {
		// Stops polling and drops queued progress messages so the handler does not update views of
		// a destroyed screen.
		clear();
		if (mIsUpdated) {
			setResult(RESULT_OK);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back goes through exit(), so polling stops and the result is set before finishing; the
		// key is reported as consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			exit();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only rename results are handled here. The device is re-read from the cache so the new
		// name appears: type 0 devices show channel 0's name, others show the device name and
		// redraw the channel rows.
		if (requestCode == OPEN_RENAME && resultCode == RESULT_OK) {
			mDeviceInfo = UserInfoHelper.getInstance().getDevice(mDeviceInfo.deviceCode);
			if (mDeviceInfo.type == 0) {
				mNameText.setText(mDeviceInfo.channelList[0].name);
			} else {
				mNameText.setText(mDeviceInfo.name);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void initData() {
		String deviceCode = getIntent().getStringExtra("deviceCode");
		mDeviceInfo = UserInfoHelper.getInstance().getDevice(deviceCode);
	}

	private void initUI() {
		initTitle();
		// With no device, every row stays as the layout defines it and only the title bar is
		// wired.
		if (mDeviceInfo != null) {
			mNameSub = findViewById(R.id.cam_name_sub);
			mUpdateSub = findViewById(R.id.cam_version_sub);
			mUpdateIcon = findViewById(R.id.cam_version_update_icon);
			mWifiSub = findViewById(R.id.cam_wifi_sub);
			mTimeSub = findViewById(R.id.cam_time_sub);

			// 设置第一个界面的名称
			mNameText = (TextView) findViewById(R.id.cam_name_edit);
			mNameEdit = findViewById(R.id.cam_name_layout);
			mNameEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int channelNum = -1;
					// A type 0 device is renamed through channel 0, matching the name it displays;
					// other devices pass channel -1.
					if (mDeviceInfo.type == 0) {
						channelNum = 0;
					}
					reNameCamera(mDeviceInfo.deviceCode, channelNum);
				}
			});
			// 设置型号
			mTypeText = (TextView) findViewById(R.id.cam_type_edit);
			mTypeText.setText(mDeviceInfo.model);

			// 设置序列号
			mSerialText = (TextView) findViewById(R.id.cam_serial_edit);
			mSerialText.setText(mDeviceInfo.deviceCode);

			// 设置设备版本
			mVersionText = (TextView) findViewById(R.id.cam_version_edit);
			mVersionText.setText(mDeviceInfo.version);
			mDeviceUpdate = findViewById(R.id.cam_version_layout);
			// The version row itself is never enabled; starting an upgrade is bound to mUpdateIcon
			// instead.
			mDeviceUpdate.setEnabled(false);
			mUpdateSub.setVisibility(View.INVISIBLE);
			// isOnline 3 is handled as an upgrade already under way: polling starts at once and
			// START_UPDATE locks the rows. The message is only queued, so it is handled after
			// initUI returns, when mWifiLayout and mWifiSub are assigned. isOnline 1 with isUpdate
			// true makes the icon start an upgrade; any other state hides it.
			if (mDeviceInfo.isOnline == 3) {
				startTask();
				mDeviceInfo.progress = 1;
				mDeviceInfo.isUpdate = true;
				mHandler.sendEmptyMessage(START_UPDATE);
			} else if (mDeviceInfo.isOnline == 1 && mDeviceInfo.isUpdate) {
				mUpdateIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						update();
					}
				});
			} else {
				mUpdateIcon.setVisibility(View.INVISIBLE);
			}

			// 设置WIFI信息
			mWifiText = (TextView) findViewById(R.id.cam_wifi_edit);
			mWifiText.setText("");
			mWifiLayout = findViewById(R.id.cam_wifi_layout);
			// The Wi-Fi row appears only for devices with Wi-Fi and is clickable only when
			// isOnline is 1.
			if (mDeviceInfo.hasWifi) {
				mWifiLayout.setVisibility(View.VISIBLE);
				mWifiSub.setVisibility(View.VISIBLE);
				if (mDeviceInfo.isOnline == 1) {
					mWifiLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openWifi(mDeviceInfo);
						}
					});
				} else {
					mWifiLayout.setEnabled(false);
					mWifiSub.setVisibility(View.INVISIBLE);
				}
			} else {
				mWifiLayout.setVisibility(View.GONE);
			}

			mChannelLayout = findViewById(R.id.cam_detail_channel_layout);
			// Type 0 devices show a single name and no channel section; other devices get an
			// expandable channel list.
			if (mDeviceInfo.type == 0) {
				mNameText.setText(mDeviceInfo.channelList[0].name);
				mChannelLayout.setVisibility(View.GONE);
			} else {
				mNameText.setText(mDeviceInfo.name);
				mChannelLayout.setVisibility(View.VISIBLE);
				mChannelText = (TextView) findViewById(R.id.cam_detail_channel_name);

				// For a device with 4 channels the label is "4" followed by the channel-count
				// string.
				String text = mDeviceInfo.channelList.length + getString(R.string.remote_chn_num);

				mChannelText.setText(text);
				mChannelList = (ListView) findViewById(R.id.cam_detail_channel_list);
				mAdapter = new ChannelAdapter(this);
				mChannelList.setAdapter(mAdapter);
				mChannelArrow = (TextView) findViewById(R.id.cam_detail_arrow);
				View deviceLayout = findViewById(R.id.cam_detail_device_layout);
				deviceLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap toggles the list's visibility and swaps the arrow between its
						// right and down drawables.
						if (mChannelList.getVisibility() == View.VISIBLE) {
							mChannelList.setVisibility(View.GONE);
							mChannelArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_section_arrow, 0);
						} else {
							mChannelList.setVisibility(View.VISIBLE);
							mChannelArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_section_arrow_down, 0);
						}
					}
				});
			}

			View timeSectionSetting = findViewById(R.id.cam_time_layout);

			timeSectionSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDeviceInfo != null) {
						Intent i = new Intent();
						i.putExtra("IP", mDeviceInfo.DMSIp);
						i.putExtra("Port", mDeviceInfo.DMSPort);
						i.putExtra("DeviceCode", mDeviceInfo.deviceCode);
						i.setClass(getApplicationContext(), TimeSectionSettingActivity2.class);
						startActivity(i);
					}
				}
			});

			// 添加被分享关联
			View deviceShared = findViewById(R.id.cam_detail_device_share_layout);
			View deviceSharedSub = findViewById(R.id.cam_shared_arrow);

			// The share screen opens only for devices not authorized to this user; otherwise the
			// row's arrow is removed and the row ignores taps.
			if (mDeviceInfo != null && !mDeviceInfo.isAuthorizeToMe) {
				deviceShared.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDeviceInfo != null) {
							Intent i = new Intent();
							i.putExtra("devicecode", mDeviceInfo.deviceCode);
							i.setClass(getApplicationContext(), DeviceSharedActivity.class);
							startActivity(i);
						}
					}
				});
			} else {
				deviceSharedSub.setVisibility(View.GONE);
				deviceShared.setOnClickListener(null);
			}

			View deviceAuthoriz = findViewById(R.id.cam_detail_device_authoriz_layout);
			View deviceAuthorizSub = findViewById(R.id.cam_authoriz_arrow);
			View deviceAuthorizNull = findViewById(R.id.cam_detail_null_authoriz);
			// The authorization row is clickable only when the device is authorized to others;
			// otherwise an empty-state view is shown in its place.
			if (mDeviceInfo != null && mDeviceInfo.isAuthorizeToOther) {
				deviceAuthorizSub.setVisibility(View.VISIBLE);
				deviceAuthorizNull.setVisibility(View.GONE);
				deviceAuthoriz.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("devicecode", mDeviceInfo.deviceCode);
						i.setClass(getApplicationContext(), DeviceAuthorizActivity.class);
						startActivity(i);
					}
				});

			} else {
				deviceAuthorizSub.setVisibility(View.GONE);
				deviceAuthoriz.setOnClickListener(null);
				deviceAuthorizNull.setVisibility(View.VISIBLE);
			}

			// 旧版本的设备不设置时间段
			if (mDeviceInfo.isOldVersion) {
				timeSectionSetting.setVisibility(View.GONE);
			}

			// isOnline 0 disables the rename, Wi-Fi and time-section rows. Because this runs only
			// in initUI, a device marked offline later by the handler keeps the rows as they were
			// set up.
			if (mDeviceInfo.isOnline == 0) {
				mNameEdit.setEnabled(false);
				mWifiSub.setVisibility(View.INVISIBLE);
				mWifiLayout.setEnabled(false);
				mNameSub.setVisibility(View.INVISIBLE);
				mTimeSub.setVisibility(View.INVISIBLE);
				timeSectionSetting.setEnabled(false);
			}

		}

	}

	private void initTitle() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		TextView center = (TextView) findViewById(R.id.title_center);
		center.setText(R.string.dev_manager_detail);

		ImageView right = (ImageView) findViewById(R.id.title_right);
		// The delete button is hidden for devices shared to this user.
		if (mDeviceInfo == null || mDeviceInfo.isShareToMe) {
			right.setVisibility(View.INVISIBLE);
		} else {
			// 被分享的设备不能删除
			right.setVisibility(View.VISIBLE);
			right.setImageResource(R.drawable.title_delete);
			right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The share and authorization flags let delete() choose which server calls to
					// make.
					delete(mDeviceInfo.deviceCode, mDeviceInfo.isShareToOther, mDeviceInfo.isAuthorizeToMe);
				}

			});
		}
	}

	private void openWifi(DeviceInfo device) {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), CameraWifiActivity.class);
		i.putExtra("deviceCode", device.deviceCode);
		startActivityForResult(i, OPEN_WIFI);
	}

	/**
	 * Device and channel renames use the same screen; its result arrives in onActivityResult under
	 * OPEN_RENAME.
	 */
	private void reNameCamera(String deviceId, int channelNum) {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), CamreaReNameActivity.class);
		i.putExtra("deviceId", deviceId);
		i.putExtra("channelNum", channelNum);
		startActivityForResult(i, OPEN_RENAME);
	}

	// 开始定时任务
	private void startTask() {
		mTimer = new Timer();
		mTimerTask = new UpdateTimerTask();
		// The first poll runs after 100 ms and later polls follow every 2000 ms at a fixed rate.
		mTimer.scheduleAtFixedRate(mTimerTask, 100, 2000);
	}

	// 停止定时任务
	private void stopTask() {
		// The null checks make repeated calls no-ops, so clear(), exit() and the handler's
		// completion paths may all call this.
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

	private void update() {
		// Set before the attempt, so the caller receives RESULT_OK even when fetching the URL or
		// starting the upgrade fails.
		mIsUpdated = true;

		// The network work runs only if the progress dialog was actually opened; that dialog is
		// dismissed at the end of every path in the worker.
		boolean open = DialogHelper.instance().showProgressDialog(this, false);
		if (open) {
			ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {

					List<String> deviceList = new ArrayList<String>();
					deviceList.add(mDeviceInfo.deviceCode);
					// The web service is asked for upgrade URLs for a one-element device list, and
					// the first entry becomes the URL passed to the SDK.
					List<String> info = WebServiceHelper.getInstance().getDeviceUpgradeVersion(deviceList);
					if (info != null) {
						AVP_IN_UpdateDevice inParam = new AVP_IN_UpdateDevice();

						inParam.serverAddr = mDeviceInfo.DMSIp;
						inParam.serverPort = mDeviceInfo.DMSPort;
						inParam.deviceID = mDeviceInfo.deviceCode;
						inParam.updateURL = info.get(0);

						AVP_OUT_UpdateDevice outParam = new AVP_OUT_UpdateDevice();
						boolean update = AVPlatformSDK.UpdateDevice(inParam, outParam);
						// On success the device is marked as upgrading with progress 1, the same
						// state initUI sets for isOnline 3, and START_UPDATE locks the rows.
						if (update) {
							mDeviceInfo.progress = 1;
							mDeviceInfo.isUpdate = true;
							mHandler.sendEmptyMessage(START_UPDATE);
							// Started on the main thread, so a screen closed or destroyed meanwhile (clear() has run) starts no timer.
							runOnUiThread(new Runnable() {
								public void run() {
									if (!mCleared) {
										startTask();
									}
								}
							});
						} else {
							DialogHelper.instance().showToast(CameraDetailActivity.this, R.string.realplay_failed);
						}
					} else {
						DialogHelper.instance().showToast(CameraDetailActivity.this, R.string.dev_manager_update_get_failed);
					}
					DialogHelper.instance().dismissProgressDialog();
				}
			});
		}
	}

	/**
	 * Converts each SDK reading into a REFRESH_PROGRESS message for mHandler. A reading with
	 * progress 0 sends nothing. A failed query is sent as state 0, which the handler treats as
	 * completion, so a single failed poll ends the upgrade display and stops the timer.
	 */
	class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			AVP_OUT_UpdateDeviceProgress progress = getUpdateProgress();

			if (progress != null) {
				if (progress.progress != 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("state", progress.state);
					bundle.putInt("progress", progress.progress);
					bundle.putString("version", progress.version);
					Message msg = mHandler.obtainMessage();
					msg.what = REFRESH_PROGRESS;
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("state", 0);
				Message msg = mHandler.obtainMessage();
				msg.what = REFRESH_PROGRESS;
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, so
	 * messages from the Timer and pool threads are handled on that thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOAD_FINISH:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case REFRESH_PROGRESS:
				// Messages that arrive after finish() has begun are dropped without touching
				// views.
				if (!isFinishing()) {
					Bundle bundle = msg.getData();
					int state = bundle.getInt("state");
					int progress = bundle.getInt("progress");
					String version = bundle.getString("version");
					switch (state) {
					// Completion without a version reading: the row shows the stored version
					// again, and the device is marked offline and no longer upgrading.
					case 0:
						// 更新完成
						mDeviceInfo.isUpdate = false;
						mDeviceInfo.isOnline = 0;
						mDeviceInfo.progress = 0;
						mVersionText.setText(mDeviceInfo.version);
						mIsUpdated = true;
						stopTask();
						DialogHelper.instance().showToast(CameraDetailActivity.this, R.string.dev_manager_update_finish);
						break;
					case 1:
						// 下载中
						mVersionText.setText(getString(R.string.dev_manager_update_downing) + "\u3000" + progress + "%");
						break;
					case 2:
						// 升级中
						mVersionText.setText(getString(R.string.dev_manager_updating) + "  " + progress + "%");
						// At 100 percent in state 2, the version reported by the device replaces
						// the stored one before the same completion steps as state 0.
						if (progress == 100) {
							mDeviceInfo.version = version;
							mDeviceInfo.isUpdate = false;
							mDeviceInfo.isOnline = 0;
							mDeviceInfo.progress = 0;
							mVersionText.setText(version);
							mIsUpdated = true;
							stopTask();
							DialogHelper.instance().showToast(CameraDetailActivity.this, R.string.dev_manager_update_finish);
						}
						break;
					default:
						break;
					}
				}
				break;
			case START_UPDATE:
				// Locks the Wi-Fi and version rows and hides the upgrade icon while an upgrade
				// runs.
				mWifiLayout.setEnabled(false);
				mWifiSub.setVisibility(View.INVISIBLE);
				mDeviceUpdate.setEnabled(false);
				mUpdateSub.setVisibility(View.INVISIBLE);
				mUpdateIcon.setVisibility(View.INVISIBLE);
				mVersionText.setText(getString(R.string.dev_manager_updating) + "...");

				break;
			default:
				break;
			}

		}

	};

	/**
	 * Asks for confirmation first; all server calls run on a pool thread, and the device is
	 * removed locally only after the server returns 1.
	 */
	private void delete(final String deviceId, final boolean isShareToOther, final boolean isAuthorizedToMe) {
		new AlertDialog.Builder(this).setTitle(R.string.common_msg_title).setMessage(R.string.common_msg_del_confirm)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean open = DialogHelper.instance().showProgressDialog(CameraDetailActivity.this, false);
						if (open) {
							ThreadPoolFactory.getInstance().execute(new Runnable() {
								@Override
								public void run() {
									int ret = -1;
									if (isAuthorizedToMe) {
										// A device authorized to this user is removed only by
										// dropping the authorization, with a body of the form
										// {"deviceCode": code}.
										JSONObject object = new JSONObject();
										try {
											object.put("deviceCode", deviceId);
											ret = WebServiceHelper.getInstance().delAuthorizedDevices(UserInfoHelper.getInstance().mSession,
													object.toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} else {
										// 如果是共享给别人的设备 先解除共享
										if (isShareToOther) {
											try {

												JSONObject object = new JSONObject();

												object.put("deviceCode", deviceId);
												// With org.json, putting a null value removes the
												// key, so chnSeq is absent from the request.
												object.put("chnSeq", null);
												List<SharedUserInfo> list = new ArrayList<SharedUserInfo>();
												int count = 0;
												list.clear();
												// Waits 500 ms before each of up to 5 tries for a
												// non-empty share list. If a list comes back on the
												// second try, the loop ends after about one second;
												// still empty after 5 tries aborts with a toast.
												while (list.size() == 0 && count < 5) {
													SystemClock.sleep(500);
													list = WebServiceHelper.getInstance().getShareInfos(
															UserInfoHelper.getInstance().mSession, object.toString());
													count++;
												}

												if (list.size() == 0) {
													Log.e("CameraDetailActivity", "获取分享信息失败！");
													DialogHelper.instance().dismissProgressDialog();
													DialogHelper.instance().showToast(CameraDetailActivity.this,
															R.string.cda_delete_device_share_info_fail);
													return;
												}

												JSONArray arr = new JSONArray();

												// Each sharing user gets one entry with operateFlag
												// 0 for the "videoMonitor" function.
												for (int i = 0; i < list.size(); i++) {
													JSONObject obj = new JSONObject();
													obj.put("acceptShareUserId", list.get(i).id);
													obj.put("shareFunction", "videoMonitor");
													obj.put("operateFlag", 0);
													arr.put(obj);
												}

												JSONObject body = new JSONObject();
												body.put("shareInfos", arr);
												count = 0;
												// The share update is retried up to 5 times, 500 ms
												// apart, until it returns 1; any other final result
												// aborts before the device is deleted.
												while (ret != 1 && count < 5) {
													SystemClock.sleep(500);
													ret = WebServiceHelper.getInstance().setShareInfos(
															UserInfoHelper.getInstance().mSession, body.toString(), deviceId, "");
													count++;
												}

												if (ret != 1) {
													Log.e("CameraDetailActivity", "删除分享信息失败！");
													DialogHelper.instance().dismissProgressDialog();
													DialogHelper.instance().showToast(CameraDetailActivity.this,
															R.string.cda_delete_device_share_info_fail);
													return;
												}

											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										ret = WebServiceHelper.getInstance().delDevice(UserInfoHelper.getInstance().mSession, deviceId);
									}
									DialogHelper.instance().dismissProgressDialog();
									// On 1 the cache update, broadcast and finish run on the main
									// thread. Any other code, including -1 left by a JSON error in
									// the authorization branch, is shown as a server message.
									if (ret == 1) {
										CameraDetailActivity.this.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												UserInfoHelper.getInstance().delDevice(deviceId);
												sendBroadcast();
												finish();
											}
										});
									} else {
										DialogHelper.instance().showToast(CameraDetailActivity.this, MsgHelper.instance().getServiceMsg(ret));
									}

								}
							});
						}
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The flag is set before stopping the timer, so a pending upgrade callback checked after this
	 * point starts nothing.
	 */
	private void clear() {
		mCleared = true;
		stopTask();
		mHandler.removeMessages(DOWNLOAD_FINISH);
		mHandler.removeMessages(REFRESH_PROGRESS);
	}

	private void exit() {
		// The channel list is hidden before finishing.
		if (mChannelList != null) {
			mChannelList.setVisibility(View.GONE);
		}
		clear();
		if (mIsUpdated) {
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Rows come straight from mDeviceInfo.channelList, so the row count follows that array's
	 * length; items and ids are just positions.
	 */
	class ChannelAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ChannelAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDeviceInfo.channelList.length;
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
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored in the tag instead of looking up views
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.camera_detail_channel_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.cam_channel_img);
				holder.edit = convertView.findViewById(R.id.cam_channel_edit);
				holder.name = (TextView) convertView.findViewById(R.id.cam_channel_name);
				holder.channel_item = convertView.findViewById(R.id.channel_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ChannelInfo channel = mDeviceInfo.channelList[position];
			holder.name.setText(channel.name);

			// Only channels with isOnline 1 show the edit mark and open rename on tap. The
			// listener is set or cleared on every bind because rows are recycled.
			if (channel.isOnline == 1) {
				holder.edit.setVisibility(View.VISIBLE);
				holder.channel_item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						reNameCamera(channel.deviceCode, channel.num);
					}
				});
			} else {
				holder.edit.setVisibility(View.INVISIBLE);
				holder.channel_item.setOnClickListener(null);
			}

			// Loads the channel picture from picPath into the row using the shared App.options.
			ImageLoader.getInstance().displayImage(channel.picPath, holder.image, App.options);
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView name;
			View edit;
			View channel_item;
		}

	}

	private void sendBroadcast() {
		// Sent after a successful delete to every receiver of App.ACTION_INTENT_DEVICE.
		sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
	}

	/**
	 * Called from the Timer thread; returns null when the SDK call reports failure, which
	 * UpdateTimerTask turns into state 0.
	 */
	private AVP_OUT_UpdateDeviceProgress getUpdateProgress() {
		AVP_IN_UpdateDeviceProgress inParam = new AVP_IN_UpdateDeviceProgress();
		inParam.serverAddr = mDeviceInfo.DMSIp;
		inParam.serverPort = mDeviceInfo.DMSPort;
		inParam.deviceID = mDeviceInfo.deviceCode;

		AVP_OUT_UpdateDeviceProgress outParam = new AVP_OUT_UpdateDeviceProgress();
		boolean get = AVPlatformSDK.GetUpgradeDeviceProcess(inParam, outParam);
		if (!get) {
			outParam = null;
		}
		return outParam;
	}
}
