/*
 * Password prompt run as an Activity for a result. The OK listener reads the field, stops on an
 * empty value, and otherwise packs the password and the caller's position into the result Intent
 * before finishing. The cancel button finishes at once.
 */
package com.mm.android.hsy.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mm.android.hsy.R;

/**
 * Asks the password of a Wi-Fi network. OK with a password returns RESULT_OK with extras
 * "password" and "position" (as given, default 0); cancel or back returns
 * RESULT_CANCELED. An empty password is refused with a toast.
 */
public class WifiPdDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_pd_dialog);
		final EditText password = (EditText) findViewById(R.id.wifi_pd_password);
		findViewById(R.id.wifi_pd_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = password.getText().toString();
				// Only a zero-length string is refused; the text is not trimmed, so a password of
				// spaces passes.
				if (pwd.length() == 0) {
					DialogHelper.instance().showToast(WifiPdDialog.this, R.string.softap_pwd_null);
					return;
				}
				Intent data = new Intent();
				data.putExtra("password", pwd);
				// The position comes back unchanged from the launching Intent, so the caller can
				// match this result to the request it started.
				data.putExtra("position", getIntent().getIntExtra("position", 0));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.wifi_pd_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
				finish();
			}
		});
	}
}
