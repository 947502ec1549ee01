/*
 * Shows the system messages stored in the local database, fetching new ones from the web service
 * on the first start and on each swipe-to-refresh. A worker thread asks for messages after the
 * last remembered remote id, inserts them into the database and posts REFRESH. The handler then
 * reloads the whole list from the database, stores the first row's remote id for the next fetch
 * and redraws. The adapter reads mMessageList through the field, so replacing or editing that list
 * is what changes the rows. A long press toggles edit mode, which shows a delete button on each
 * row, and two broadcasts can clear every message or leave edit mode.
 */
package com.mm.android.hsy.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.db.DBHelper;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.SystemMessage;

import java.util.List;

public class MessageSystemActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener{
	
	private ListView mListView;
	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private MessageAdapter mAdapter;
	/**
	 * These are the rows on screen. The handler may replace the whole list, and the adapter sees
	 * it through this field, not through the list handed to its constructor.
	 */
	private List<SystemMessage> mMessageList;
	/**
	 * Holds the latest network result and is written by the worker thread. The handler only checks
	 * it for null before reloading from the database.
	 */
	private List<SystemMessage> mTempList;
	private DBHelper mDBHelper;
	private Thread mNetThread;
	private PreferencesHelper mPreferencesHelper;
	
	private boolean mIsEditMode = false;
	/**
	 * Makes the initial fetch run once in onStart, not on every return to the screen.
	 */
	private boolean mIsFirst = true;

	private static final int REFRESH = 100;

	/**
	 * Sent as the start id when no last system id has been stored.
	 */
	private static final String START_ID = "0";
	
	private View footView ;
	private View btn_getMore;
	private View pro_getMore;

	/**
	 * Runs on the main thread and resets the footer, refresh spinner, progress bar and list
	 * visibility whatever the fetch returned. The rows are reloaded only when mTempList is
	 * non-null, so a fetch that returned null leaves the current rows as they are.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				btn_getMore.setVisibility(View.VISIBLE);
				pro_getMore.setVisibility(View.INVISIBLE);
				mSwipeRefreshLayout.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				if (mTempList != null && mDBHelper != null && mAdapter != null) {
					mMessageList = mDBHelper.getSysMessage();
					if (mMessageList != null && !mMessageList.isEmpty()) {
						// The first row's remote id is stored here and read back by the next fetch
						// as its start id.
						mPreferencesHelper.setLastSystemID(mMessageList.get(0).remoteId);
					}
					mAdapter.notifyDataSetChanged();
				}
				break ;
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
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (mIsFirst) {
			getSystemMessage();
			mIsFirst = false;
		}
	}
	
	@Override
	protected void onResume() {
		// Publishes this screen's edit mode in a global flag while it is in front; onPause clears
		// the flag.
		App.EDIT_MODE = mIsEditMode;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		App.EDIT_MODE = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}
	
	private void initData() {
		mDBHelper = new DBHelper();
		mDBHelper.open(getApplicationContext());
		// Rows loaded here are in the adapter before any fetch ends, but the list stays hidden
		// behind the progress bar until the first REFRESH.
		mMessageList = mDBHelper.getSysMessage();
		
		mPreferencesHelper = PreferencesHelper.getInstance(this);
	}
	
	private void initUI() {
		footView = LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
		btn_getMore = footView.findViewById(R.id.xlistview_footer_hint_textview);
		pro_getMore = footView.findViewById(R.id.xlistview_footer_progressbar);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_view);
		mSwipeRefreshLayout.setColorScheme(R.color.theme_orange_color, R.color.text_gray,
				R.color.theme_orange_color, R.color.text_gray);
		mSwipeRefreshLayout.setOnRefreshListener(MessageSystemActivity.this);
		mAdapter = new MessageAdapter(getApplicationContext(), R.layout.message_system_item, mMessageList);

		mProgressBar = (ProgressBar) findViewById(R.id.common_progressBar);
		mProgressBar.setVisibility(View.VISIBLE);

		mListView = (ListView) findViewById(R.id.list_view);
		// The footer is added as not selectable, and its hint text acts as a "get more" button.
		mListView.addFooterView(footView, null, false);
		btn_getMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint stays hidden and the footer progress bar shows until REFRESH restores
				// both.
				v.setVisibility(View.GONE);
				pro_getMore.setVisibility(View.VISIBLE);
				getMoreMessage();
			}
		});
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Also ignores clicks past the message rows, such as the footer position.
				if (mMessageList == null || position >= mMessageList.size()) {
					return;
				}
				SystemMessage msg = mMessageList.get(position);
				// Marking a message read updates the row object, the database and the visible icon
				// together, so no full redraw is needed.
				if (msg.isRead != 1) {
					msg.isRead = 1;
					mDBHelper.updateSysMessage(msg.localId, msg.isRead);
					view.findViewById(R.id.message_sys_icon).setVisibility(View.GONE);
				}
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press on any row toggles edit mode, as on the alarm tab.
				mIsEditMode = !mIsEditMode;
				App.EDIT_MODE = mIsEditMode;
				mAdapter.notifyDataSetChanged();
				return true;
			}
			
		});
		
		mListView.setVisibility(View.GONE);
	}

	private void getMoreMessage() {
		// Starts no fetch of its own: after two seconds, REFRESH rereads the database and restores
		// the footer.
		mHandler.sendEmptyMessageDelayed(REFRESH, 2000);
	}
	
	private void getSystemMessage() {
		// Only one fetch runs at a time, so a refresh during a live fetch is ignored. At this
		// point cancelThread only joins a thread that has already ended.
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			mNetThread = new Thread() {
				@Override
				public void run() {
					String startId = START_ID;
					String lastId = mPreferencesHelper.getLastSystemID();
					if (lastId != null) {
						startId = lastId;
					}
					mTempList = WebServiceHelper.getInstance().getSystemMsg(
							UserInfoHelper.getInstance().mSession, startId);
					if (mTempList != null && !mTempList.isEmpty()) {
						mDBHelper.insertSysMessage(mTempList);
					}
					mHandler.sendEmptyMessage(REFRESH);
				}
			};
			mNetThread.start();
		}
	}
	
	private void cancelThread() {
		if (mNetThread != null) {
			try {
				// Blocks the caller until the worker ends, so clear() closes the database only
				// after any insert in progress.
				mNetThread.join();
				mNetThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void clear() {
		cancelThread();
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
		// Drops pending REFRESH messages, including a delayed "get more", so the handler does not
		// run after the database is closed.
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH);
		}
		unRegister();
	}
	
	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_INTENT_DE_SYS);
		filter.addAction(App.ACTION_INTENT_EDIT_MODE);
		mBroadcast = new Broadcast();
		// Only broadcasters holding App.PERMISSION_BROADCAST reach this receiver; unRegister in
		// clear() undoes the registration.
		registerReceiver(mBroadcast, filter, App.PERMISSION_BROADCAST, null);
	}
	
	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}
	
	private Broadcast mBroadcast;
	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Deletes every system message from the database and empties the shown list.
			if (action.equals(App.ACTION_INTENT_DE_SYS)) {
				if (!isFinishing()) {
					if (mDBHelper != null) {
						mDBHelper.deleteSysMessage();
						mMessageList.clear();
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals(App.ACTION_INTENT_EDIT_MODE)) {
				if (!isFinishing()) {
					// Leaves edit mode; the redraw hides the delete buttons.
					mIsEditMode = false;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		getSystemMessage();
	}
	
	private class MessageAdapter extends ArrayAdapter<Object> {
		
		@Override
		public int getCount() {
			// Counts the current field, not the superclass list, so the count follows the
			// handler's reassignment.
			return mMessageList == null ? 0 : mMessageList.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResource, null);
				holder.alarmIcon = convertView.findViewById(R.id.message_sys_icon);
				holder.alarmEvent = (TextView) convertView.findViewById(R.id.message_sys_info);
				holder.alarmDelete = convertView.findViewById(R.id.message_sys_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Row views are recycled, so the delete button is hidden first and shown again only in
			// edit mode.
			holder.alarmDelete.setVisibility(View.GONE);
			if (mIsEditMode) {
				holder.alarmDelete.setVisibility(View.VISIBLE);
				holder.alarmDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The captured position picks the row. The message is removed from the
						// database by its local id and from the list, then all rows redraw.
						SystemMessage msg = mMessageList.get(position);
						mDBHelper.deleteSysMessageById(msg.localId);
						mMessageList.remove(msg);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
			SystemMessage msg = mMessageList.get(position);
			// The row text is the title, content and publish time, separated by blank lines.
			String text = msg.title + "\n\n" + msg.content + "\n\n" + msg.publishtime;
			holder.alarmEvent.setText(text);
			// The unread icon shows for any isRead value other than 1.
			holder.alarmIcon.setVisibility(msg.isRead != 1 ? View.VISIBLE : View.GONE);
			return convertView;
		}
		
		private LayoutInflater mInflater;
		private int mResource;
		
		public MessageAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResource = textViewResourceId; 
		}
		
		class ViewHolder {
			View alarmIcon;
			TextView alarmEvent;
			View alarmDelete;
		}
	}
}
