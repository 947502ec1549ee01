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
 * The accounts a device is authorized to, with the functions each may use, and revoking one.
 * Entries whose functions are live video alone are shares (DeviceSharedActivity).
 */
public class DeviceAuthorizActivity extends BaseFragmentActivity {
	private String mDeviceCode;
	private TextView mEmptyText;
	private AuthorizAdapter mAdapter;
	private List<SharedUserInfo> mAuthorizList = new ArrayList<SharedUserInfo>();
	private Thread mNetThread;
	private boolean mIsChannge = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_authoriz);
		mDeviceCode = getIntent().getStringExtra("devicecode");
		initUI();
		boolean open = DialogHelper.instance().showProgressDialog(this, false);
		if (open) {
			mNetThread = new Thread() {
				@Override
				public void run() {
					loadAuthorizations();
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
		title.setText(R.string.lay_authoriz);

		mEmptyText = (TextView) findViewById(R.id.device_authoriz_empty);
		ListView list = (ListView) findViewById(R.id.device_authoriz_list);
		mAdapter = new AuthorizAdapter(this);
		list.setAdapter(mAdapter);
	}

	/** Worker thread: reads the device's authorizations and shows them. */
	private void loadAuthorizations() {
		final List<SharedUserInfo> authorizations = new ArrayList<SharedUserInfo>();
		try {
			JSONObject object = new JSONObject();
			object.put("deviceCode", mDeviceCode);
			for (SharedUserInfo info : WebServiceHelper.getInstance().getShareInfos(
					UserInfoHelper.getInstance().mSession, object.toString())) {
				if (!DeviceInfo.TYPE_MONITOR.equals(info.operateType)) {
					authorizations.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.instance().dismissProgressDialog();
				mAuthorizList = authorizations;
				mEmptyText.setVisibility(authorizations.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceCode);
				if (device != null) {
					device.isAuthorizeToOther = !authorizations.isEmpty();
				}
			}
		});
	}

	private void revoke(final SharedUserInfo info) {
		new AlertDialog.Builder(this).setTitle(R.string.common_msg_title)
				.setMessage(getString(R.string.daa_revoke_confirm, info.loginName))
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						revokeAuthorization(info);
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void revokeAuthorization(final SharedUserInfo info) {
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
							obj.put("acceptShareUserId", info.id);
							obj.put("shareFunction", info.operateType);
							obj.put("operateFlag", 0);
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
							DialogHelper.instance().showToast(DeviceAuthorizActivity.this, R.string.daa_revoke_success);
							loadAuthorizations();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogHelper.instance().dismissProgressDialog();
								}
							});
							DialogHelper.instance().showToast(DeviceAuthorizActivity.this,
									MsgHelper.instance().getServiceMsg(ret));
						}
					}
				};
				mNetThread.start();
			}
		}
	}

	/** "videoMonitor,videoRecord,configure" as the names the screens use for them. */
	private String functionNames(String operateType) {
		StringBuilder names = new StringBuilder();
		for (String function : operateType == null ? new String[0] : operateType.split(",")) {
			String name = function.trim();
			if (DeviceInfo.TYPE_MONITOR.equals(name)) {
				name = getString(R.string.lay_live);
			} else if (DeviceInfo.TYPE_RECORD.equals(name)) {
				name = getString(R.string.lay_playback);
			} else if (DeviceInfo.TYPE_CONFIG.equals(name)) {
				name = getString(R.string.daa_function_configure);
			}
			if (name.length() > 0) {
				names.append(names.length() > 0 ? ", " : "").append(name);
			}
		}
		return names.toString();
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

	private void exit() {
		clear();
		if (mIsChannge) {
			setResult(RESULT_OK);
			sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
		}
		finish();
	}

	private class AuthorizAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AuthorizAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAuthorizList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAuthorizList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.device_authoriz_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.device_authoriz_name);
				holder.functions = (TextView) convertView.findViewById(R.id.device_authoriz_functions);
				holder.revoke = convertView.findViewById(R.id.device_authoriz_revoke);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SharedUserInfo info = mAuthorizList.get(position);
			holder.name.setText(info.loginName + "  " + info.phoneNumber);
			holder.functions.setText(functionNames(info.operateType));
			holder.revoke.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					revoke(info);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView functions;
			View revoke;
		}
	}
}
