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
import android.widget.EditText;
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
 * The accounts a device is shared with (live video only): shares it with another account by its
 * name or phone number and removes a share.
 */
public class DeviceSharedActivity extends BaseFragmentActivity {
	private String mDeviceCode;
	private EditText mAccountText;
	private TextView mEmptyText;
	private ShareAdapter mAdapter;
	private List<SharedUserInfo> mShareList = new ArrayList<SharedUserInfo>();
	private Thread mNetThread;
	private boolean mIsChannge = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_shared);
		mDeviceCode = getIntent().getStringExtra("devicecode");
		initUI();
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
		title.setText(R.string.lay_share);

		mAccountText = (EditText) findViewById(R.id.device_share_account);
		mEmptyText = (TextView) findViewById(R.id.device_share_empty);
		ListView list = (ListView) findViewById(R.id.device_share_list);
		mAdapter = new ShareAdapter(this);
		list.setAdapter(mAdapter);
		findViewById(R.id.device_share_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = mAccountText.getText().toString().trim();
				if (account.length() == 0) {
					mAccountText.setError(getString(R.string.dsa_account_null));
					mAccountText.requestFocus();
					return;
				}
				setShare(account, 1);
			}
		});
	}

	/**
	 * Worker thread: reads the device's shares (authorizations, which carry other functions, are
	 * left to DeviceAuthorizActivity) and shows them.
	 */
	private void loadShares() {
		final List<SharedUserInfo> shares = new ArrayList<SharedUserInfo>();
		try {
			JSONObject object = new JSONObject();
			object.put("deviceCode", mDeviceCode);
			for (SharedUserInfo info : WebServiceHelper.getInstance().getShareInfos(
					UserInfoHelper.getInstance().mSession, object.toString())) {
				if (DeviceInfo.TYPE_MONITOR.equals(info.operateType)) {
					shares.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.instance().dismissProgressDialog();
				mShareList = shares;
				mEmptyText.setVisibility(shares.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				// The cached device tells the detail screen whether a delete must clear shares.
				DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceCode);
				if (device != null) {
					device.isShareToOther = !shares.isEmpty();
				}
			}
		});
	}

	/**
	 * operateFlag 1 shares the device with the account (id, name or phone number), 0 removes the
	 * share.
	 */
	private void setShare(final String account, final int operateFlag) {
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				mNetThread = new Thread() {
					@Override
					public void run() {
						int ret = -1;
						try {
							JSONObject obj = new JSONObject();
							obj.put("acceptShareUserId", account);
							obj.put("shareFunction", DeviceInfo.TYPE_MONITOR);
							obj.put("operateFlag", operateFlag);
							JSONArray arr = new JSONArray();
							arr.put(obj);
							JSONObject body = new JSONObject();
							body.put("shareInfos", arr);
							ret = WebServiceHelper.getInstance().setShareInfos(
									UserInfoHelper.getInstance().mSession, body.toString(), mDeviceCode, "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (ret == 1) {
							mIsChannge = true;
							DialogHelper.instance().showToast(DeviceSharedActivity.this,
									operateFlag == 1 ? R.string.dsa_share_success : R.string.dsa_remove_success);
							if (operateFlag == 1) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAccountText.setText("");
									}
								});
							}
							loadShares();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogHelper.instance().dismissProgressDialog();
								}
							});
							DialogHelper.instance().showToast(DeviceSharedActivity.this,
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
				.setMessage(getString(R.string.dsa_remove_confirm, info.loginName))
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setShare(info.id, 0);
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
		clear();
		if (mIsChannge) {
			setResult(RESULT_OK);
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
				convertView = mInflater.inflate(R.layout.device_shared_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.device_share_name);
				holder.phone = (TextView) convertView.findViewById(R.id.device_share_phone);
				holder.delete = convertView.findViewById(R.id.device_share_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SharedUserInfo info = mShareList.get(position);
			holder.name.setText(info.loginName);
			holder.phone.setText(info.phoneNumber);
			holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeShare(info);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView phone;
			View delete;
		}
	}
}
