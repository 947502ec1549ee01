/*
 * Shows a paged list of alarm messages from the web service and lets the user open an alarm's
 * playback screen, delete one or all messages, or mark every message read. Fetch, load-more,
 * delete and mark-all requests share one worker thread in mNetThread, and a new request is refused
 * while that thread is alive. Each of these requests ends by posting REFRESH, which copies App's
 * shared alarm list into mMessageList and redraws the adapter on the UI thread. App also holds the
 * unread count and edit-mode flag used by other screens, and changes to the unread count are
 * announced with an ACTION_INTENT_PUSH broadcast. Broadcasts from elsewhere switch edit mode,
 * start a bulk delete or mark-all, or ask for a refresh, which waits in mNeedRefresh while the
 * activity is paused.
 */
package com.mm.android.hsy.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.ThreadPoolFactory;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.widget.DialogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessageCameraActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {
	private static final int REFRESH = 100;

	private ListView mListView;
	/**
	 * Backing list of the adapter, built from the same object in initUI; REFRESH rebuilds its
	 * contents from App, and delete and mark-all change it directly on the UI thread.
	 */
	private List<AlarmMessage> mMessageList = new ArrayList<AlarmMessage>();
	private List<String> mDownLoadList = new ArrayList<String>();
	private MessageAdapter mAdapter;
	/**
	 * The one running request; each request method returns early while it is alive, so at most one
	 * fetch, load-more, delete or mark-all runs at a time.
	 */
	private Thread mNetThread;
	private String mAlarmPrefix;
	private String mAlarmSuffix;
	private String[] mAlarmType;
	private Broadcast mBroadcast;
	/**
	 * Set by an alarm broadcast that arrives while paused; onResume posts REFRESH once and clears
	 * it.
	 */
	private boolean mNeedRefresh = false;
	private boolean mIsResume = false;
	/**
	 * When true every row shows a delete button; copied to App.EDIT_MODE only while this screen is
	 * resumed.
	 */
	private boolean mIsEditMode = false;
	private boolean mIsFirst = true;

	private View footView, btn_getMore, pro_getMore;

	private ImageLoadingListener animateFirstListener;

	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private int mImageWidth, mImageHeight;

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there; worker
	 * threads post REFRESH here instead of touching views themselves.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFRESH:
				// A request that ends after onDestroy (the adapter is nulled) has no list to refresh.
				if (mAdapter == null) {
					break;
				}
				// Puts back the footer hint, stops the pull-to-refresh and footer spinners and
				// swaps the first-load progress bar for the list, whichever request started them.
				btn_getMore.setVisibility(View.VISIBLE);
				pro_getMore.setVisibility(View.INVISIBLE);
				mSwipeRefreshLayout.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// Contents are replaced rather than the reference, because the adapter was built
				// around this very list object.
				mMessageList.clear();
				mMessageList.addAll(App.getAlarmList());
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_view);
		initData();
		initUI();
		register();
		getCameraMessage(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A refresh deferred while paused is run once here; otherwise the rows are only redrawn
		// from the current list.
		if (mNeedRefresh) {
			mHandler.sendEmptyMessage(REFRESH);
			mNeedRefresh = false;
		} else {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		mIsResume = true;
		// onPause resets App.EDIT_MODE to false, so the shared flag reflects this screen's edit
		// state only while it is in the foreground.
		App.EDIT_MODE = mIsEditMode;
	}

	@Override
	protected void onPause() {
		mIsResume = false;
		App.EDIT_MODE = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	private void initData() {
		animateFirstListener = new AnimateFirstDisplayListener();
		mImageWidth = getResources().getDimensionPixelOffset(
				R.dimen.alarm_msg_width);
		mImageHeight = getResources().getDimensionPixelOffset(
				R.dimen.alarm_msg_height);
		// getView indexes this array with 0 or 1, so it needs at least two entries.
		mAlarmType = Utils.getPushType(getApplicationContext());
		mAlarmPrefix = getString(R.string.alarm_create);
		mAlarmSuffix = getString(R.string.alarm_name_txt);
	}

	private void initUI() {
		footView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer,
				null);
		btn_getMore = footView.findViewById(R.id.xlistview_footer_hint_textview);
		pro_getMore = footView.findViewById(R.id.xlistview_footer_progressbar);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
		mSwipeRefreshLayout.setColorScheme(R.color.theme_orange_color,
				R.color.text_gray, R.color.theme_orange_color,
				R.color.text_gray);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mAdapter = new MessageAdapter(getApplicationContext(),
				R.layout.message_alarm_item, mMessageList);
		mProgressBar = (ProgressBar) findViewById(R.id.common_progressBar);
		mProgressBar.setVisibility(View.VISIBLE);
		mListView = (ListView) findViewById(R.id.list_view);
		// Added as not selectable, so a tap on the footer fires no item click; only its hint view
		// reacts.
		mListView.addFooterView(footView, null, false);
		btn_getMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hint is hidden and the spinner shown until the next REFRESH; if a request is
				// already running, getMoreMessage returns and that request's REFRESH restores
				// them.
				v.setVisibility(View.GONE);
				pro_getMore.setVisibility(View.VISIBLE);
				getMoreMessage();
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores positions past the end of the list.
				if (mMessageList == null || position >= mMessageList.size()) {
					return;
				}
				AlarmMessage message = mMessageList.get(position);
				final String messageId = message.id;
				// Runs on the shared pool, outside mNetThread, so it is not refused while another
				// request runs, and its return value is not read.
				ThreadPoolFactory.getInstance().execute(new Runnable(){
					@Override
					public void run() {
						WebServiceHelper.getInstance().markAlarmMsg(
								UserInfoHelper.getInstance().mSession,
								messageId, 1);
					}
				});
				
				openPushVideo(message);

				// The unread count drops only on the first open of a message; e.g. a count of 3
				// becomes 2 and the message is flagged, so a second tap leaves it at 2.
				if (message.isRead != 1) {
					int count = App.getUnReadCount();
					App.setUnReadCount(count - 1);
					message.isRead = 1;
					sendBroadcast();
				}
			}

		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mMessageList != null) {
					// Each long press flips edit mode; returning true consumes the press so no
					// item click follows.
					mIsEditMode = !mIsEditMode;
					App.EDIT_MODE = mIsEditMode;
					mAdapter.notifyDataSetChanged();
					return true;
				}
				return false;
			}
		});
		// Stays hidden until the first REFRESH shows it and hides the progress bar.
		mListView.setVisibility(View.GONE);
	}

	/**
	 * Requests the first page of 10 with "-1" as the starting id and replaces App's list with the
	 * result.
	 */
	private void getCameraMessage(boolean isShowProgress) {
		if (mNetThread != null && mNetThread.isAlive()) {
			mListView.setEnabled(true);
			return;
		}
		// The previous thread is not alive here, so only the stale reference is dropped.
		cancelThread();
		mNetThread = new Thread() {
			@Override
			public void run() {
				List<AlarmMessage> mTempList = WebServiceHelper.getInstance()
						.getAlarmMsgByRange(
								UserInfoHelper.getInstance().mSession, "-1", 10);
				// A null or empty result leaves App's list and unread count as they were, but
				// REFRESH is still posted so spinners stop; the unread total is read from the
				// first message's unRead field.
				if (mTempList != null && !mTempList.isEmpty()) {
					App.setAlarmList(mTempList);
					App.setUnReadCount(mTempList.get(0).unRead);
					sendBroadcast();
				}
				mHandler.sendEmptyMessage(REFRESH);
			}

		};
		mNetThread.start();
	}

	private void getMoreMessage() {
		if (mNetThread != null && mNetThread.isAlive()) {
			return;
		}
		cancelThread();
		mNetThread = new Thread() {
			@Override
			public void run() {
				// Pages by passing the id of the last message held in App with a count of 10; with
				// an empty list it sends "-1", the same as the first-page request.
				String lastId = "-1";
				List<AlarmMessage> appList = App.getAlarmList();
				if (!appList.isEmpty()) {
					lastId = appList.get(appList.size() - 1).id;
				}
				List<AlarmMessage> mTempList = WebServiceHelper.getInstance()
						.getAlarmMsgByRange(
								UserInfoHelper.getInstance().mSession, lastId, 10);
				if (mTempList != null && !mTempList.isEmpty()) {
					// New messages go into App's list, and the REFRESH below rebuilds mMessageList
					// from it.
					App.AddAlarmList(-1, mTempList);
					App.setUnReadCount(mTempList.get(0).unRead);
					sendBroadcast();
				}
				mHandler.sendEmptyMessage(REFRESH);
			}

		};
		mNetThread.start();
	}

	/**
	 * A null message deletes every message on the server by sending "-1" as the id; the progress
	 * dialog is shown on the parent activity that hosts this one.
	 */
	private void deleteMessage(final AlarmMessage message) {
		if (mNetThread != null && mNetThread.isAlive()) {
			return;
		}
		cancelThread();
		DialogHelper.instance().showProgressDialog(this.getParent(), false);
		mNetThread = new Thread() {
			@Override
			public void run() {
				if (message != null) {
					int ret = WebServiceHelper.getInstance().deleteAlarmMsg(
							UserInfoHelper.getInstance().mSession, message.id);
					// A return of 1 counts as success; list changes are made on the UI thread
					// because mMessageList backs the adapter.
					if (ret == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mMessageList.remove(message);
								// Removed from both lists because REFRESH copies App.mAlarmList
								// back into mMessageList, so removing it from only one would bring
								// the row back.
								App.mAlarmList.remove(message);
								if (message.isRead == 0) {
									int count = App.getUnReadCount();
									App.setUnReadCount(count - 1);
									sendBroadcast();
								}
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}
						});
					} else {
						DialogHelper.instance().showToast(
								MessageCameraActivity.this.getParent(),
								R.string.realplay_failed);
					}
				} else {
					// Same call with "-1" as the id; on success both lists are emptied and the
					// unread count set to 0.
					int ret = WebServiceHelper.getInstance().deleteAlarmMsg(
							UserInfoHelper.getInstance().mSession, "-1");
					if (ret == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mMessageList.clear();
								App.mAlarmList.clear();
								App.setUnReadCount(0);
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
								sendBroadcast();
							}
						});
					} else {
						DialogHelper.instance().showToast(
								MessageCameraActivity.this.getParent(),
								R.string.realplay_failed);
					}
				}
				// Dismissed whatever the outcome, and REFRESH stops a pull-to-refresh or "get more"
				// spinner that this request made return early.
				DialogHelper.instance().dismissProgressDialog();
				mHandler.sendEmptyMessage(REFRESH);

			}

		};
		mNetThread.start();
	}

	private void markMessageAll() {
		if (mNetThread != null && mNetThread.isAlive()) {
			return;
		}
		cancelThread();
		DialogHelper.instance().showProgressDialog(this.getParent(), false);
		mNetThread = new Thread() {
			@Override
			public void run() {
				// "-1" as the id marks every message read on the server; the dialog is dismissed
				// before the result is checked.
				int ret = WebServiceHelper.getInstance().markAlarmMsg(
						UserInfoHelper.getInstance().mSession, "-1", 1);
				DialogHelper.instance().dismissProgressDialog();
				if (ret == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (AlarmMessage msg : mMessageList) {
								msg.isRead = 1;
							}
							App.setUnReadCount(0);
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
							sendBroadcast();// 广播
						}
					});
				} else {
					DialogHelper.instance().showToast(
							MessageCameraActivity.this.getParent(),
							R.string.realplay_failed);
				}
				mHandler.sendEmptyMessage(REFRESH);
			}

		};
		mNetThread.start();
	}

	/**
	 * Lets go of the current thread without waiting for its request; a result that comes after
	 * onDestroy finds the adapter nulled.
	 */
	private void cancelThread() {
		if (mNetThread != null) {
			mNetThread.interrupt();
			mNetThread = null;
		}
	}

	/**
	 * Called from onDestroy: lets go of the thread, unregisters the receiver and detaches and
	 * nulls the adapter, so the REFRESH handler and later callbacks find no adapter.
	 */
	private void clear() {
		cancelThread();
		unRegister();
		mListView.setAdapter(null);
		if (mAdapter != null) {
			mAdapter = null;
		}
	}

	private void sendBroadcast() {
		Intent intent = new Intent(App.ACTION_INTENT_PUSH);// 广播
		sendBroadcast(intent);
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_INTENT_DE_CAM);
		filter.addAction(App.ACTION_INTENT_ALARM);
		filter.addAction(App.ACTION_INTENT_EDIT_MODE);
		mBroadcast = new Broadcast();
		// Only broadcasts from senders holding App.PERMISSION_BROADCAST are delivered.
		registerReceiver(mBroadcast, filter, App.PERMISSION_BROADCAST, null);
	}

	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	/**
	 * Reads mMessageList directly in getCount and getView; the superclass list is the same object,
	 * passed to the constructor.
	 */
	private class MessageAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResource;

		class ViewHolder {
			View alarmIcon;
			TextView alarmEventCamera;
			TextView alarmEventType;
			TextView alarmDate;
			ImageView alarmImg;
			ImageView alarmPlay;
			View alarmDelete;
		}

		@Override
		public int getCount() {
			return mMessageList == null ? 0 : mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			// A new row is inflated only when none is recycled; its child views are cached in a
			// ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResource, null);
				holder.alarmIcon = convertView
						.findViewById(R.id.message_alarm_icon);
				holder.alarmImg = (ImageView) convertView
						.findViewById(R.id.message_alarm_image);
				holder.alarmPlay = (ImageView) convertView
						.findViewById(R.id.message_alarm_play);
				holder.alarmDate = (TextView) convertView
						.findViewById(R.id.message_alarm_date);
				holder.alarmEventCamera = (TextView) convertView
						.findViewById(R.id.message_alarm_event_name);
				holder.alarmEventType = (TextView) convertView
						.findViewById(R.id.message_alarm_event_type);
				holder.alarmDelete = convertView
						.findViewById(R.id.message_alarm_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Recycled rows are reset first, so a row reused after edit mode ends has its delete
			// button hidden again.
			holder.alarmDelete.setVisibility(View.GONE);
			AlarmMessage message = mMessageList.get(position);
			holder.alarmPlay.setVisibility(View.GONE);
			if (message.isRead == 1) {
				holder.alarmIcon.setVisibility(View.GONE);
			} else {
				holder.alarmIcon.setVisibility(View.VISIBLE);
			}

			holder.alarmDate.setText(message.alarmDate);

			// Any alarmType other than 0 maps to index 1, e.g. "0" gives 0 and "3" gives 1;
			// alarmType must be a numeric string for Integer.valueOf.
			int type = (Integer.valueOf(message.alarmType) == 0 ? 0 : 1);
			holder.alarmEventCamera.setText(message.channelName);
			// mAlarmPrefix, the type name and mAlarmSuffix are joined without spaces.
			holder.alarmEventType.setText(mAlarmPrefix + mAlarmType[type]
					+ mAlarmSuffix);

			// Loads with the shared App.options; the listener fades an image in only the first
			// time its URL is shown.
			ImageLoader.getInstance().displayImage(message.picUrl,
					holder.alarmImg, App.options, animateFirstListener);

			if (mIsEditMode) {
				holder.alarmDelete.setVisibility(View.VISIBLE);
				// The listener is set again on each bind and reads the message at the bound
				// position when clicked.
				holder.alarmDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlarmMessage message = mMessageList.get(position);
						deleteMessage(message);
					}
				});
			}
			return convertView;
		}

		public MessageAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			this.mInflater = LayoutInflater.from(context);
			this.mResource = textViewResourceId;
		}
	}

	private void openPushVideo(AlarmMessage alarmMessage) {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), PushPlayBackActivity.class);
		i.putExtra("deviceId", alarmMessage.deviceCode);
		// The channel number is passed one lower, e.g. channel 1 is sent as 0; "type" uses the
		// same 0 or 1 mapping as the list rows.
		i.putExtra("num", alarmMessage.channelNum - 1);
		i.putExtra("time", alarmMessage.alarmDate);
		i.putExtra("url", alarmMessage.picUrl);
		int type = (Integer.valueOf(alarmMessage.alarmType) == 0 ? 0 : 1);
		i.putExtra("type", type);

		startActivity(i);
	}

	/**
	 * Remembers every URL it has shown, so scrolling back to an image redraws it without fading;
	 * contains is a linear scan of that list.
	 */
	public class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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

	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(App.ACTION_INTENT_DE_CAM)) {
				if (!MessageCameraActivity.this.isFinishing()) {
					// Missing "type" defaults to 1, entering edit mode; 0 deletes all, 2 marks all
					// read, and other values do nothing.
					int type = intent.getIntExtra("type", 1);
					switch (type) {
					case 0:
						deleteMessage(null);
						break;
					case 1:
						mIsEditMode = true;
						App.EDIT_MODE = mIsEditMode;
						mAdapter.notifyDataSetChanged();
						break;
					case 2:
						markMessageAll();
						break;
					}

				}
			} else if (action.equals(App.ACTION_INTENT_ALARM)) {
				// Refreshes at once only while resumed; otherwise the refresh waits for onResume.
				if (mIsResume) {
					mHandler.sendEmptyMessage(REFRESH);
				} else {
					mNeedRefresh = true;
				}
			} else if (action.equals(App.ACTION_INTENT_EDIT_MODE)) {
				// Leaves edit mode here without changing App.EDIT_MODE.
				mIsEditMode = false;
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onRefresh() {
		getCameraMessage(false);
	}

}
