/*
 * Fills in the share-list screen for authorizations. It lists each entry whose function string is
 * not exactly videoMonitor and shows the account name, phone number and readable function names.
 * It also records on the cached device whether any authorization exists.
 */
package com.mm.android.hsy.ui;

import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.webservice.entity.SharedUserInfo;
import com.mm.android.hsy.widget.DialogHelper;

/**
 * The accounts a device is authorized to, with the functions each may use, and revoking one.
 * Entries whose functions are live video alone are shares (DeviceSharedActivity).
 */
public class DeviceAuthorizActivity extends DeviceShareListActivity {
	public DeviceAuthorizActivity() {
		super(R.string.lay_authoriz, R.string.daa_none, R.string.daa_revoke, R.string.daa_revoke_confirm);
	}

	@Override
	protected boolean keeps(SharedUserInfo info) {
		// The match is on the exact string, so an entry holding videoMonitor together with other
		// functions counts as an authorization here.
		return !DeviceInfo.TYPE_MONITOR.equals(info.operateType);
	}

	@Override
	protected void setCachedFlag(DeviceInfo device, boolean any) {
		device.isAuthorizeToOther = any;
	}

	@Override
	protected void bindRow(TextView name, TextView detail, SharedUserInfo info) {
		name.setText(info.loginName + "  " + info.phoneNumber);
		detail.setText(functionNames(info.operateType));
	}

	/** Only revoking changes authorizations here. */
	@Override
	protected void onChanged(int operateFlag) {
		DialogHelper.instance().showToast(this, R.string.daa_revoke_success);
	}

	/** "videoMonitor,videoRecord,configure" as the names the screens use for them. */
	private String functionNames(String operateType) {
		StringBuilder names = new StringBuilder();
		// A null string yields no functions and an empty result; each piece is trimmed, so
		// "videoMonitor, configure" maps both names.
		for (String function : operateType == null ? new String[0] : operateType.split(",")) {
			String name = function.trim();
			if (DeviceInfo.TYPE_MONITOR.equals(name)) {
				name = getString(R.string.lay_live);
			} else if (DeviceInfo.TYPE_RECORD.equals(name)) {
				name = getString(R.string.fun_playback);
			} else if (DeviceInfo.TYPE_CONFIG.equals(name)) {
				name = getString(R.string.daa_function_configure);
			}
			// Unknown function names pass through unchanged; empty pieces, for example from a
			// trailing comma, are dropped, and ", " is added only between two names.
			if (name.length() > 0) {
				names.append(names.length() > 0 ? ", " : "").append(name);
			}
		}
		return names.toString();
	}
}
