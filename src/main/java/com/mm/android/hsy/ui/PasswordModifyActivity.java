/*
 * Lets the user choose a new password after an SMS check. The phone number and auth code come from
 * the starting intent, both fields are filtered as the user types, and the rules are checked on
 * Done. A worker thread then sends phone, auth and the new password to the web service. A result
 * of 1 stores the password, shows a success toast and finishes on the UI thread; any other code
 * shows the service's message and leaves the screen open. mThread holds the one request in flight,
 * and every way out runs through clear(), which waits for that thread before dismissing the
 * progress dialog.
 */
package com.mm.android.hsy.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.widget.DialogHelper;

/**
 * Sets a new password with the SMS code checked by PasswordForgetActivity (extras phone, auth,
 * userName). On success the new password is stored for the login screen and RESULT_OK is returned.
 */
public class PasswordModifyActivity extends BaseFragmentActivity {

	private EditText mPassword;
	private EditText mConfirm;
	private Thread mThread;
	private String mPhoneStr;
	private String mAuthStr;
	private String mPasswordStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_modify);
		// Read once here; resetPassword sends them unchanged, so a missing extra is passed on as
		// null.
		mPhoneStr = getIntent().getStringExtra("phone");
		mAuthStr = getIntent().getStringExtra("auth");
		initUI();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit(), so a running request is waited for and the progress dialog
		// closed before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initUI() {
		View titleLeft = findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.password_modify_title);

		String userName = getIntent().getStringExtra("userName");
		// The account line keeps its layout visibility unless a non-empty userName extra was
		// given.
		if (!TextUtils.isEmpty(userName)) {
			TextView account = (TextView) findViewById(R.id.password_modify_account);
			account.setText(getString(R.string.password_modify_account, userName));
			account.setVisibility(View.VISIBLE);
		}

		mPassword = (EditText) findViewById(R.id.password_modify_password);
		// Each field gets its own watcher, because the watcher writes the filtered text back into
		// the view it was built for.
		mPassword.addTextChangedListener(new PasswordWatcher(mPassword));
		mConfirm = (EditText) findViewById(R.id.password_modify_confirm);
		mConfirm.addTextChangedListener(new PasswordWatcher(mConfirm));

		View done = findViewById(R.id.password_modify_done);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate()) {
					resetPassword();
				}
			}
		});
	}

	/**
	 * The password rules of RegisterTwoActivity: no spaces in either field, not empty, at least 6
	 * characters, both the same.
	 */
	private boolean validate() {
		String pdStr = mPassword.getText().toString();
		String confirmStr = mConfirm.getText().toString();
		// The first failing rule wins and only one error is shown; spaces are checked in both
		// fields before length, so "ab c" reports the space rather than being too short.
		if (pdStr.contains(" ")) {
			showError(mPassword, R.string.common_msg_pwd_contine_null);
		} else if (confirmStr.contains(" ")) {
			showError(mConfirm, R.string.common_msg_pwd_contine_null);
		} else if (pdStr.length() == 0) {
			showError(mPassword, R.string.common_msg_pwd_modify_pwd_not_null);
		} else if (pdStr.length() < 6) {
			showError(mPassword, R.string.common_msg_pwd_modify_low_safe);
		} else if (!pdStr.equals(confirmStr)) {
			showError(mConfirm, R.string.common_msg_pwd_modify_dif_pwd);
		} else {
			// Only a passing validation sets mPasswordStr, which the worker thread then reads.
			mPasswordStr = pdStr;
			return true;
		}
		return false;
	}

	private void showError(EditText view, int resId) {
		// Marks the field with the inline error and also shows the same text as a toast.
		view.setError(getString(resId));
		DialogHelper.instance().showToast(this, resId);
	}

	private void resetPassword() {
		// A tap while a request is still running is ignored; otherwise cancelThread only joins a
		// thread that has already ended and clears the reference.
		if (mThread == null || !mThread.isAlive()) {
			cancelThread();
			// The request starts only if showProgressDialog reports the dialog was shown; false
			// means nothing is sent.
			if (DialogHelper.instance().showProgressDialog(this, false)) {
				mThread = new Thread() {
					@Override
					public void run() {
						int ret = WebServiceHelper.getInstance().resetPassword(mPhoneStr, mAuthStr, mPasswordStr);
						DialogHelper.instance().dismissProgressDialog();
						if (ret == 1) {
							// Written before the activity finishes, so the stored password is in
							// place when the caller gets RESULT_OK.
							PreferencesHelper.getInstance(PasswordModifyActivity.this).setNewPassword(mPasswordStr);
							DialogHelper.instance().showToast(PasswordModifyActivity.this, R.string.password_modify_success);
							// exit() joins mThread, which is this worker; by the time the UI
							// thread runs this, the worker has nothing left to do, so the wait is
							// short.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(RESULT_OK);
									exit();
								}
							});
						} else {
							// Non-1 codes are turned into text by MsgHelper; the fields keep their
							// contents for another try.
							DialogHelper.instance().showToast(PasswordModifyActivity.this, MsgHelper.instance().getServiceMsg(ret));
						}
					}
				};
				mThread.start();
			}
		}
	}

	private void cancelThread() {
		if (mThread != null) {
			try {
				// join blocks the calling thread (the UI thread in every caller here) until the
				// request returns; on interruption the reference is kept.
				mThread.join();
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void clear() {
		cancelThread();
		DialogHelper.instance().dismissProgressDialog();
	}

	private void exit() {
		clear();
		finish();
	}

	private static class PasswordWatcher implements TextWatcher {
		private final EditText mText;

		PasswordWatcher(EditText text) {
			mText = text;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String needCheckStr = s.toString();
			String newCheckStr = Utils.passWordFilter(needCheckStr);
			// Text is set only when filtering changed it; setText fires onTextChanged again, and
			// that second pass finds nothing to change, so the loop stops.
			if (!newCheckStr.equals(needCheckStr)) {
				mText.setText(newCheckStr);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
