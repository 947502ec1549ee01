/*
 * Runs the forgotten-password flow: the user enters a phone number, or an email in English
 * locales, requests an auth code and then submits it. Each server call runs on a worker thread
 * behind a progress dialog, and a new request is refused while a worker is alive. A successful
 * code request starts a Timer whose task posts a falling second count to the handler. The handler
 * shows that count on the get-code button and re-enables the button at zero. A valid code opens
 * PasswordModifyActivity for a result, and RESULT_OK from it closes this screen; exit() and
 * onDestroy both run clear(), which stops the worker, the timer and the dialog.
 */
package com.mm.android.hsy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码
 */
public class PasswordForgetActivity extends BaseFragmentActivity {
	
	private TextView mGetAuthView;
	private EditText mPhoneText;
	private EditText mAuthText;
	
	private Thread mThread;
	/**
	 * Set by validatePhone on the UI thread and read by the workers. The auth-code worker also
	 * rereads the field before requesting a code.
	 */
	private String mPhoneStr;
	private String mAuthStr;
	/**
	 * Received from the caller's intent and passed on unchanged to PasswordModifyActivity.
	 */
	private String mUserName;
	/**
	 * Set to null by clear(). The handler treats null here as the sign that the screen has been
	 * cleared.
	 */
	private DialogHelper mDialogHelper;

	private Timer mTimer;
	private TimerTask mTimerTask;
	
	private static final int REFRESH_GET_AUTH = 100;
	private static final int OPENMODIFY = 102;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null == mDialogHelper) { // cleared: a late countdown stops here
				cancelTask();
				return;
			}
			switch (msg.what) {
			case REFRESH_GET_AUTH:
				int curValue = msg.arg1;
				// Example: the first tick runs at once and posts 59, so the button counts 59 down
				// to 1. At 0, the label returns and the timer stops.
				if (curValue > 0) {
					mGetAuthView.setEnabled(false);
					mGetAuthView.setText(curValue + "");
				} else {
					mGetAuthView.setText(R.string.register_get_auth);
					mGetAuthView.setEnabled(true);
					cancelTask();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_forget);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		initData();
		initUI();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key always goes through exit(), so clear runs before finish, and the event
			// is consumed.
			exit();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful password change in PasswordModifyActivity ends this screen too.
		if (requestCode == OPENMODIFY && resultCode == RESULT_OK) {
			exit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initData() {
		mUserName = getIntent().getStringExtra("userName");
		mDialogHelper = DialogHelper.instance();
	}
	
	private void initUI() {
		initTitle();
		
		mPhoneText = (EditText) findViewById(R.id.forget_phone);
		// In English locales the field takes an email of at most 32 characters, and validatePhone
		// then accepts any text.
		if (Utils.isEnglishLanguage(this)) {
			mPhoneText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mPhoneText.setHint(R.string.register_user_email);
			mPhoneText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		}
		mAuthText = (EditText) findViewById(R.id.forget_authcode);
		
		mGetAuthView = (TextView) findViewById(R.id.forget_getAuth);
		mGetAuthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validatePhone()) {
					mGetAuthView.setEnabled(false);
					getAuthCode();
				}
			}
		});
		
		View next = findViewById(R.id.forget_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validatePhone() && validateAuth()) {
					modifyPassword();
				}
			}
		});
	}

	private void initTitle() {
		View titleLeft = findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.login_forget_pwd);
	}
	
	private boolean validatePhone() {
		boolean ret = true;
		mPhoneStr = mPhoneText.getText().toString().trim();
		if (!Utils.isEnglishLanguage(this)) {
			// In other locales, a number needs at least 11 characters and must pass
			// Utils.checkPhone.
			if (mPhoneStr.length() < 11 || !Utils.checkPhone(mPhoneStr)) {
				ret = false;
				mPhoneText.setError(getText(R.string.register_phone_error));
				DialogHelper.instance().showToast(this, R.string.register_phone_error);
			}
		}
		return ret;
	}
	
	private boolean validateAuth() {
		boolean ret = true;
		mAuthStr = mAuthText.getText().toString().trim();
		// Only an empty code is rejected here; the server judges the code itself.
		if (mAuthStr.length() <= 0) {
			ret = false;
			mAuthText.setError(getText(R.string.register_auth_null));
			DialogHelper.instance().showToast(this, R.string.register_auth_null);
		}
		return ret;
	}
	
	private void getAuthCode() {
		// A request made while a worker is alive only re-enables the button that the click
		// disabled.
		if (mThread == null || !mThread.isAlive()) {
			cancelThread();
			boolean showProgress = mDialogHelper.showProgressDialog(this, false);
			if (showProgress) {
				mThread = new Thread() {
					@Override
					public void run() {
						int ret = WebServiceHelper.getInstance().isPhoneNumberExists(mPhoneStr);
						// Only 1001 lets the flow continue. Any other result is shown through
						// MsgHelper, and the button is restored on the UI thread.
						if (ret != 1001) {
							DialogHelper.instance().dismissProgressDialog();
							DialogHelper.instance().showToast(PasswordForgetActivity.this, MsgHelper.instance().getServiceMsg(ret));
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mGetAuthView.setText(R.string.register_get_auth);
									mGetAuthView.setEnabled(true);
								}
							});
							return ;
						}
						mPhoneStr = mPhoneText.getText().toString().trim();
						ret = WebServiceHelper.getInstance().getAccountAuthCode(mPhoneStr);
						DialogHelper.instance().dismissProgressDialog();
						// On 1, the countdown starts from this worker thread, and the button stays
						// disabled until the handler sees 0.
						if (ret == 1) {
							DialogHelper.instance().showToast(PasswordForgetActivity.this, R.string.service_error_SendPhoneAuthCodeSuccess);
							startTask();
						} else {
							DialogHelper.instance().showToast(PasswordForgetActivity.this, MsgHelper.instance().getServiceMsg(ret));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mGetAuthView.setText(R.string.register_get_auth);
									mGetAuthView.setEnabled(true);
								}
							});
						}
					}
				};
				mThread.start();
			} else {
				// If the progress dialog was not shown, no request is made and the button is
				// re-enabled.
				mGetAuthView.setEnabled(true);
			}
		} else {
			mGetAuthView.setEnabled(true);
		}
	}
	
	private void cancelThread() {
		if (mThread != null) {
			// The reference is dropped at once, so a new worker may start while the interrupted
			// one still runs.
			mThread.interrupt();
			mThread = null;
		}
	}
	
	private void startTask() {
		cancelTask();
		mTimerTask = new AuthTimerTask();
		mTimer = new Timer();
		// With zero delay and a one-second period, the first tick fires immediately.
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
	}
	
	private void cancelTask() {
		if (mTimerTask != null) {
			// The Timer is cancelled only when cancelling the task reports that pending runs were
			// stopped; the task reference is dropped either way.
			if (mTimerTask.cancel()) {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
			mTimerTask = null;
		}
	}
	
	private class AuthTimerTask extends TimerTask {
		/**
		 * Each run decrements before posting, so the posted values go 59, 58 and on down to 0.
		 */
		private int seconds = 60;

		@Override
		public void run() {
			seconds--;
			Message msg = Message.obtain(mHandler);
			msg.what = REFRESH_GET_AUTH;
			msg.arg1 = seconds;
			msg.sendToTarget();
		}

	}
	
	private void modifyPassword() {
		if (mThread == null || !mThread.isAlive()) {
			cancelThread();
			boolean showProgress = mDialogHelper.showProgressDialog(this, false);
			if (showProgress) {
				mThread = new Thread() {
					@Override
					public void run() {
						// Sends the phone and code saved by the last validate calls.
						int ret = WebServiceHelper.getInstance().validateAuthCode(mPhoneStr, mAuthStr);
						DialogHelper.instance().dismissProgressDialog();
						if (ret == 1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The phone, code and user name go to the password change
									// screen, and its result returns to onActivityResult under
									// OPENMODIFY.
									Intent i = new Intent();
									i.setClass(getApplicationContext(), PasswordModifyActivity.class);
									i.putExtra("phone", mPhoneStr);
									i.putExtra("auth", mAuthStr);
									i.putExtra("userName", mUserName);
									PasswordForgetActivity.this.startActivityForResult(i, OPENMODIFY);
								}
							});
						} else {
							DialogHelper.instance().showToast(PasswordForgetActivity.this, MsgHelper.instance().getServiceMsg(ret));
						}
					}
				};
				mThread.start();
			}
		}
	}
	
	private void clear() {
		// A worker still running is not waited for; it reaches the dialog through DialogHelper.instance().
		cancelThread();
		cancelTask();
		DialogHelper.instance().dismissProgressDialog();
		mDialogHelper = null;
		// Dropping queued countdown messages keeps the handler from updating the button after
		// clearing.
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_GET_AUTH);
		}
	}
	
	private void exit() {
		clear();
		finish();
	}
}
