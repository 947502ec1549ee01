/*
 * Share variant of the share-list screen. It adds an account field and an add button, and lists
 * only entries whose function string is exactly videoMonitor, with the name and phone number in
 * two texts. It also records on the cached device whether any share exists.
 */
package com.mm.android.hsy.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.widget.DialogHelper;

/**
 * The accounts a device is shared with (live video only): shares it with another account by its
 * name or phone number and removes a share.
 */
public class DeviceSharedActivity extends DeviceShareListActivity {
	private EditText mAccountText;

	public DeviceSharedActivity() {
		super(R.string.lay_share, R.string.dsa_none, R.string.lay_delete, R.string.dsa_remove_confirm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The add row is made visible here; the authorization screen leaves it as the layout has
		// it.
		findViewById(R.id.device_share_add_layout).setVisibility(View.VISIBLE);
		mAccountText = (EditText) findViewById(R.id.device_share_account);
		findViewById(R.id.device_share_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = mAccountText.getText().toString().trim();
				// An empty or whitespace-only account sets an error on the field and sends no
				// request.
				if (account.length() == 0) {
					mAccountText.setError(getString(R.string.dsa_account_null));
					mAccountText.requestFocus();
					return;
				}
				// A new share always grants live video only, with flag 1.
				setShare(account, DeviceInfo.TYPE_MONITOR, 1);
			}
		});
	}

	/** Shares only; authorizations, which carry other functions, are left to DeviceAuthorizActivity. */
	@Override
	protected boolean keeps(SharedUserInfo info) {
		return DeviceInfo.TYPE_MONITOR.equals(info.operateType);
	}

	/** The cached device tells the detail screen whether a delete must clear shares. */
	@Override
	protected void setCachedFlag(DeviceInfo device, boolean any) {
		device.isShareToOther = any;
	}

	@Override
	protected void bindRow(TextView name, TextView detail, SharedUserInfo info) {
		name.setText(info.loginName);
		detail.setText(info.phoneNumber);
	}

	@Override
	protected void onChanged(int operateFlag) {
		// Called on the worker thread, so the field is cleared through runOnUiThread, and only
		// after a successful share; after a removal the typed text stays.
		DialogHelper.instance().showToast(this,
				operateFlag == 1 ? R.string.dsa_share_success : R.string.dsa_remove_success);
		if (operateFlag == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAccountText.setText("");
				}
			});
		}
	}
}
