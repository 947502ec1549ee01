/*
 * Base of the two screens that list who a device is shared with or authorized to. onCreate reads
 * the device code from the "devicecode" extra and loads the share infos on a worker thread.
 * Subclasses choose which entries to keep, how rows look and what to do after a change. Removing
 * an entry goes through a confirm dialog to setShare, which on success reloads the list on the
 * same worker thread. mNetThread holds the single network thread, so at most one request runs at a
 * time, and exit broadcasts a device refresh if anything changed.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.widget.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a device's share infos that a screen keeps (shares in DeviceSharedActivity,
 * authorizations in DeviceAuthorizActivity), each with a button that removes it after a confirmation.
 */
abstract class DeviceShareListActivity extends BaseFragmentActivity {
	private final int mTitle;
	private final int mEmpty;
	private final int mRemove;
	private final int mRemoveConfirm;
	private String mDeviceCode;
	private TextView mEmptyText;
	private ShareAdapter mAdapter;
	/**
	 * This list is replaced, never modified in place, and only on the UI thread, which is also
	 * where the adapter reads it.
	 */
	private List<SharedUserInfo> mShareList = new ArrayList<SharedUserInfo>();
	private Thread mNetThread;
	/**
	 * Set on the worker thread after a successful change and read by exit on the UI thread.
	 */
	private boolean mIsChanged = false;

	/**
	 * The screen's title and the text it shows when it lists no entry; the text of a row's remove
	 * button and the message that asks to confirm a removal (given the account's name).
	 */
	DeviceShareListActivity(int title, int empty, int remove, int removeConfirm) {
		mTitle = title;
		mEmpty = empty;
		mRemove = remove;
		mRemoveConfirm = removeConfirm;
	}

	/** Whether the screen lists the entry. */
	protected abstract boolean keeps(SharedUserInfo info);

	/** Tells the cached device whether the screen lists any entry. */
	protected abstract void setCachedFlag(DeviceInfo device, boolean any);

	/** Shows the entry in a row's two texts. */
	protected abstract void bindRow(TextView name, TextView detail, SharedUserInfo info);

	/** Worker thread: setShare succeeded, the list reloads next. */
	protected abstract void onChanged(int operateFlag);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_shared);
		mDeviceCode = getIntent().getStringExtra("devicecode");
		initUI();
		// The load starts only if the progress dialog opened; when it did not, no load runs and
		// the list stays empty.
		boolean open = DialogHelper.instance().showProgressDialog(this, false);
		if (open) {
			mNetThread = new Thread() {
				@Override
				public void run() {
					loadShares();
				}
			};
			mNetThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// Back goes through exit, so the refresh broadcast is sent just as it is for the title's
		// left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	private void initUI() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(mTitle);

		mEmptyText = (TextView) findViewById(R.id.device_share_empty);
		mEmptyText.setText(mEmpty);
		ListView list = (ListView) findViewById(R.id.device_share_list);
		mAdapter = new ShareAdapter(this);
		list.setAdapter(mAdapter);
	}

	/** Worker thread: reads the device's share infos and shows those the screen keeps. */
	private void loadShares() {
		// A JSONException while building the request leaves this list empty, and the UI still
		// updates and dismisses the dialog.
		final List<SharedUserInfo> shares = new ArrayList<SharedUserInfo>();
		try {
			JSONObject object = new JSONObject();
			object.put("deviceCode", mDeviceCode);
			for (SharedUserInfo info : WebServiceHelper.getInstance().getShareInfos(
					UserInfoHelper.getInstance().mSession, object.toString())) {
				if (keeps(info)) {
					shares.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog, list and empty text are touched only on the UI thread. The cached device
		// flag is set to whether any kept entry exists, for example false after the last share is
		// removed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.instance().dismissProgressDialog();
				mShareList = shares;
				mEmptyText.setVisibility(shares.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceCode);
				if (device != null) {
					setCachedFlag(device, !shares.isEmpty());
				}
			}
		});
	}

	/**
	 * operateFlag 1 gives the account (id, name or phone number) the functions (comma separated),
	 * 0 takes them away.
	 */
	protected void setShare(final String account, final String functions, final int operateFlag) {
		// A request is ignored while another network thread is still alive; a finished thread is
		// joined and dropped before a new one starts.
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				mNetThread = new Thread() {
					@Override
					public void run() {
						// ret stays -1 when building the body fails, so the failure path shows the
						// service message for -1.
						int ret = -1;
						try {
							JSONObject obj = new JSONObject();
							obj.put("acceptShareUserId", account);
							obj.put("shareFunction", functions);
							obj.put("operateFlag", operateFlag);
							// The body holds one shareInfos entry; the device code travels as a
							// separate argument.
							JSONArray arr = new JSONArray();
							arr.put(obj);
							JSONObject body = new JSONObject();
							body.put("shareInfos", arr);
							ret = WebServiceHelper.getInstance().setShareInfos(
									UserInfoHelper.getInstance().mSession, body.toString(), mDeviceCode, "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only a return of 1 counts as success: onChanged runs, then loadShares on
						// this same thread fetches the list again and dismisses the dialog.
						if (ret == 1) {
							mIsChanged = true;
							onChanged(operateFlag);
							loadShares();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogHelper.instance().dismissProgressDialog();
								}
							});
							DialogHelper.instance().showToast(DeviceShareListActivity.this,
									MsgHelper.instance().getServiceMsg(ret));
						}
					}
				};
				mNetThread.start();
			}
		}
	}

	private void removeShare(final SharedUserInfo info) {
		new AlertDialog.Builder(this).setTitle(R.string.common_msg_title)
				.setMessage(getString(mRemoveConfirm, info.loginName))
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal sends the entry's id with its own function string and flag 0, so
						// every function it was given is taken away.
						setShare(info.id, info.operateType, 0);
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void cancelThread() {
		if (mNetThread != null) {
			try {
				// join waits for the thread to finish rather than stopping it, so clear and
				// onDestroy can block until a running request returns.
				mNetThread.join();
				mNetThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void clear() {
		DialogHelper.instance().dismissProgressDialog();
		cancelThread();
	}

	/** After a change the device lists reload ("refresh_device"), as the share flags changed. */
	private void exit() {
		// Dismisses the dialog and waits for any running request before finishing.
		clear();
		if (mIsChanged) {
			sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
		}
		finish();
	}

	private class ShareAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ShareAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mShareList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShareList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Rows are inflated once and reused through the ViewHolder tag; the remove text is
				// set at inflation because it is the same on every row.
				convertView = mInflater.inflate(R.layout.device_shared_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.device_share_name);
				holder.detail = (TextView) convertView.findViewById(R.id.device_share_phone);
				holder.remove = (TextView) convertView.findViewById(R.id.device_share_delete);
				holder.remove.setText(mRemove);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SharedUserInfo info = mShareList.get(position);
			bindRow(holder.name, holder.detail, info);
			// The listener is reset on every bind, so a reused row removes the entry it now shows,
			// not the one it first held.
			holder.remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeShare(info);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView detail;
			TextView remove;
		}
	}
}
