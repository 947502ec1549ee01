/*
 * Second step of registration: the screen collects a user name, a password and its confirmation, a
 * phone number (an email address when Utils.isEnglishLanguage is true) and an auth code. Each
 * field is checked locally when it loses focus and again when a button is pressed. Server checks
 * run on worker threads kept in the shared mThread field, which post result codes to mHandler on
 * the main thread. A sent auth code starts a Timer whose task drives a one-second countdown on the
 * get-auth button through mHandler. clear() stops the worker and the timer, removes queued
 * messages and sets mDialogHelper to null, which mHandler reads as the sign to drop anything that
 * arrives later.
 */
package com.mm.android.hsy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.RegisterData;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterTwoActivity extends BaseFragmentActivity {
	/**
	 * Message codes for mHandler: 100 is a countdown tick, 101 means the phone is taken, 102 means
	 * the name is taken, and 103 means a request failed or timed out. The last two are derived
	 * from CHECK_PHONE, so the four values stay distinct.
	 */
	private static final int REFRESH_GET_AUTH = 100;
	private static final int CHECK_PHONE = 101;
	private static final int CHECK_NAME = CHECK_PHONE + 1;
	private static final int TIMEOUT = CHECK_NAME + 1;
	
	private EditText mUserName;
	private EditText mPassword;
	private EditText mConfirm;
	private EditText mPhoneNum;
	private EditText mAuthCode;
	private TextView mGetAuthView;
	/**
	 * Single slot shared by the name check, the phone check, the auth request and registration.
	 * The two checks only start when no thread is alive, but getAuthCode and register overwrite
	 * the slot without testing it.
	 */
	private Thread mThread;
	/**
	 * Set in initData and nulled in clear; while it is null the screen is closing and mHandler
	 * ignores results.
	 */
	private DialogHelper mDialogHelper;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Written by the validators on the main thread and by the worker threads, and read by the
	 * phone-check worker.
	 */
	private String mPhoneStr;
	/**
	 * Assigned only in validatePhone, so register sends the code that was read by the last
	 * validate() call.
	 */
	private String mAuthStr;
	
	/**
	 * Created during activity construction on the main thread, so handleMessage and every UI
	 * change below run there, whichever thread sent the message.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (null == mDialogHelper) { // cleared: a late result or countdown stops here
				cancelTask();
				return;
			}
			// Each failure case dismisses the progress dialog and re-enables the get-auth button,
			// because getAuthCode disabled the button before it started its request.
			switch (msg.what) {
			case CHECK_NAME:
				mUserName.setError(getString(R.string.service_error_AccountAlreadyExists));
				mDialogHelper.dismissProgressDialog();
				mGetAuthView.setEnabled(true);
				break;
				
			case TIMEOUT:
				mDialogHelper.showToast(RegisterTwoActivity.this, R.string.common_msg_request_timeout);
				mDialogHelper.dismissProgressDialog();
				mGetAuthView.setEnabled(true);
				break;
				
			case CHECK_PHONE:
				mPhoneNum.setError(getString(R.string.service_error_PhoneAlreadyRegisted));
				mDialogHelper.dismissProgressDialog();
				mGetAuthView.setEnabled(true);
				break;

			case REFRESH_GET_AUTH:
				// arg1 is the remaining count from AuthTimerTask. The first tick carries 59 and
				// the ticks count down to 1 on the button; the tick carrying 0 arrives about 59
				// seconds after the first one, restores the label and stops the timer.
				int seconds = msg.arg1;
				if (seconds > 0) {
					mGetAuthView.setEnabled(false);
					mGetAuthView.setText("" + seconds);
				} else {
					mGetAuthView.setText(R.string.register_get_auth);
					mGetAuthView.setEnabled(true);
					cancelTask();
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step2);
		// The keyboard stays hidden when the screen opens, and the layout resizes when the
		// keyboard is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initUI();
		// Runs after initUI and sets the mDialogHelper field that the handler, getAuthCode and
		// register depend on.
		initData();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit so the worker, the timer and queued messages are cleared before
		// the activity finishes; unlike the title button, it sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initData() {
		mDialogHelper = DialogHelper.instance();
	}

	private void initUI() {
		initTitle();
		mUserName = (EditText) findViewById(R.id.register_user);
		mUserName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateName();
				}
			}
		});
		
		mPassword = (EditText) findViewById(R.id.register_password);
		mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword();
				}
			}
		});

		mPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Utils.passWordFilter may remove characters. setText then triggers this callback
				// again with the filtered text, which already equals its own filtered form, so the
				// loop stops after one extra pass.
				String needCheckStr = s.toString();
				String newCheckStr = Utils.passWordFilter(needCheckStr);
				if (!newCheckStr.equals(needCheckStr)) {
					mPassword.setText(newCheckStr);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mConfirm = (EditText) findViewById(R.id.register_pd_confirm);
		mConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateConfirm();
				}
			}
		});

		mConfirm.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String needCheckStr = s.toString();
				String newCheckStr = Utils.passWordFilter(needCheckStr);
				if (!newCheckStr.equals(needCheckStr)) {
					mConfirm.setText(newCheckStr);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mPhoneNum = (EditText) findViewById(R.id.register_phone);
		// With an English locale the field accepts an email of at most 32 characters, and the
		// validators skip the 11-digit phone format check.
		if (Utils.isEnglishLanguage(this)) {
			mPhoneNum.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mPhoneNum.setHint(R.string.register_user_email);
			mPhoneNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		}
		mPhoneNum.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePhoneNum();
				}
			}
		});

		mAuthCode = (EditText) findViewById(R.id.register_authcode);
		mGetAuthView = (TextView) findViewById(R.id.register_getAuth);
		mGetAuthView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code is requested only after the name, the passwords and the phone pass the
				// local checks. validateName, called inside validateUser, may also start its own
				// background name check.
				if (validateUser()) {
					getAuthCode();
				}
			}
		});

		View register = findViewById(R.id.register_complete);
		register.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// validate() adds the auth-code check to validateUser's checks before register
				// sends anything.
				if (validate()) {
					register();
				}
			}
		});

	}

	private void initTitle() {
		View titleLeft = findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the title button reports result code 1 to the caller.
				setResult(1);
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.login_register);
	}

	private boolean validate() {
		if (!validateUser()) {
			return false;
		}

		if (!validatePhone()) {
			return false;
		}

		return true;

	}

	/**
	 * Checks in order: empty, contains a space, shorter than 4 characters, then Utils.checkInput.
	 * For example "ab c" fails on the space and "abc" is too short. It returns true once the local
	 * checks pass, before the server answers; a taken name arrives later as CHECK_NAME.
	 */
	private boolean validateName() {
		mUserName.setError(null);
		String userNameStr = mUserName.getText().toString();
		if (userNameStr.length() == 0) {
			mUserName.setError(getString(R.string.login_username_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.login_username_null);
		} else if (userNameStr.contains(" ")) {
			mUserName.setError(getString(R.string.common_msg_pwd_contine_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_contine_null);
		} else if (userNameStr.length() < 4) {
			mUserName.setError(getString(R.string.register_username_short));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_username_short);
		} else {
			boolean isValidName = Utils.checkInput(userNameStr);
			if (!isValidName) {
				mUserName.setError(getString(R.string.register_username_invalidate));
				DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_username_invalidate);
			} else {
				// check whether the account name is already taken
				if (null == mThread || !mThread.isAlive()) {
					cancelThread();
					mThread = new Thread() {

						@Override
						public void run() {
							String userNameStr = mUserName.getText().toString();
							int result = WebServiceHelper.getInstance().isAccountExists(userNameStr);
							// -1 means the request timed out and 1005 means the name already
							// exists; any other result sends nothing and the name stands.
							if (result == -1) {
								mHandler.sendEmptyMessage(TIMEOUT);
							} else if (result == 1005) {
								mHandler.sendEmptyMessage(CHECK_NAME);
							}
						}
					};
					mThread.start();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks in order: empty, contains a space, fewer than 6 characters. For example "abc12" fails
	 * on length.
	 */
	private boolean validatePassword() {
		mPassword.setError(null);
		String pdStr = mPassword.getText().toString();
		if (pdStr == null || pdStr.length() == 0) {
			mPassword.setError(getString(R.string.common_msg_pwd_modify_pwd_not_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_pwd_not_null);
			return false;
		} else if (pdStr.contains(" ")) {
			mPassword.setError(getString(R.string.common_msg_pwd_contine_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_contine_null);
			return false;
		} else if (pdStr == null || pdStr.length() < 6) {
			mPassword.setError(getString(R.string.common_msg_pwd_modify_low_safe));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_low_safe);
			return false;
		}
		return true;
	}

	/**
	 * Checks only for spaces and for equality with the password, so an empty confirmation passes
	 * here when the password is also empty.
	 */
	private boolean validateConfirm() {
		mConfirm.setError(null);
		String pdStr = mPassword.getText().toString();
		String confirmStr = mConfirm.getText().toString();
		if (confirmStr.contains(" ")) {
			mConfirm.setError(getString(R.string.common_msg_pwd_contine_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_contine_null);
			return false;
		} else if (!pdStr.equals(confirmStr)) {
			mConfirm.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_dif_pwd);
			return false;
		}
		return true;
	}

	/**
	 * Returns true once the local format passes, without waiting for the server. With an English
	 * locale there is no format check, so even empty text starts a server check, whose result 1001
	 * means the number is already registered.
	 */
	private boolean validatePhoneNum() {
		mPhoneNum.setError(null);
		mPhoneStr = mPhoneNum.getText().toString().trim();

		if (!Utils.isEnglishLanguage(this)) {
			if (mPhoneStr.length() < 11 || !Utils.checkPhone(mPhoneStr)) {
				mPhoneNum.setError(getText(R.string.register_phone_error));
				DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_phone_error);
				return false;
			}
		}

		// check phone
		if (null == mThread || !mThread.isAlive()) {
			cancelThread();
			mThread = new Thread() {

				@Override
				public void run() {
					int result = WebServiceHelper.getInstance().isPhoneNumberExists(mPhoneStr);
					if (result == -1) {
						mHandler.sendEmptyMessage(TIMEOUT);
					} else if (result == 1001) {
						mHandler.sendEmptyMessage(CHECK_PHONE);
					}
				}
			};
			mThread.start();
		}
		return true;
	}

	/**
	 * Repeats the password rules in a different order (spaces in either field, empty, length,
	 * match) and checks the phone format without any server call.
	 */
	private boolean validateUser() {
		if (!validateName()) {
			return false;
		}
		String pdStr = mPassword.getText().toString();
		String confirmStr = mConfirm.getText().toString();

		if (pdStr.contains(" ")) {
			mPassword.setError(getString(R.string.common_msg_pwd_contine_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_contine_null);
			return false;
		} else if (confirmStr.contains(" ")) {
			mConfirm.setError(getString(R.string.common_msg_pwd_contine_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_contine_null);
			return false;
		} else if (pdStr == null || pdStr.length() == 0) {
			mPassword.setError(getString(R.string.common_msg_pwd_modify_pwd_not_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_pwd_not_null);
			return false;
		} else if (pdStr == null || pdStr.length() < 6) {
			mPassword.setError(getString(R.string.common_msg_pwd_modify_low_safe));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_low_safe);
			return false;
		} else if (!pdStr.equals(confirmStr)) {
			mConfirm.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.common_msg_pwd_modify_dif_pwd);
			return false;
		}

		mPhoneStr = mPhoneNum.getText().toString().trim();

		if (!Utils.isEnglishLanguage(this)) {
			if (mPhoneStr.length() < 11 || !Utils.checkPhone(mPhoneStr)) {
				mPhoneNum.setError(getText(R.string.register_phone_error));
				DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_phone_error);
				return false;
			}
		}

		return true;

	}

	/**
	 * Also reads the trimmed auth code into mAuthStr; an empty code fails.
	 */
	private boolean validatePhone() {
		mPhoneStr = mPhoneNum.getText().toString().trim();

		if (!Utils.isEnglishLanguage(this)) {
			if (mPhoneStr.length() < 11 || !Utils.checkPhone(mPhoneStr)) {
				mPhoneNum.setError(getText(R.string.register_phone_error));
				DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_phone_error);
				return false;
			}
		}

		mAuthStr = mAuthCode.getText().toString().trim();

		if (mAuthStr.length() <= 0) {
			mAuthCode.setError(getText(R.string.register_auth_null));
			DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_auth_null);
			return false;
		}

		return true;

	}

	/**
	 * Lets go of the worker without waiting for its request; a late result finds mDialogHelper
	 * null and is dropped by mHandler.
	 */
	private void cancelThread() {
		if (null != mThread) {
			mThread.interrupt();
			mThread = null;
		}
	}

	private void exit() {
		clear();
		finish();
	}

	/**
	 * Runs from both exit and onDestroy, so a normal exit runs it twice. Each step tolerates a
	 * repeat because the fields are null-checked. It uses DialogHelper.instance() because
	 * mDialogHelper may already be null.
	 */
	private void clear() {
		cancelThread();
		cancelTask();
		DialogHelper.instance().dismissProgressDialog();
		mDialogHelper = null;
		
		// Removing the four codes drops any countdown tick or result that is already queued, so
		// none of them reaches a closed screen.
		if (null != mHandler) {
			mHandler.removeMessages(REFRESH_GET_AUTH);
			mHandler.removeMessages(CHECK_PHONE);
			mHandler.removeMessages(CHECK_NAME);
			mHandler.removeMessages(TIMEOUT);
		}
	}

	/**
	 * The button is disabled first so it cannot be pressed twice. A failure message re-enables it,
	 * so does a progress dialog that does not open, and on success the countdown does.
	 */
	private void getAuthCode() {
		mGetAuthView.setEnabled(false);
		boolean result = mDialogHelper.showProgressDialog(RegisterTwoActivity.this, false);
		if (result) {
			mThread = new Thread() {

				@Override
				public void run() {
					// The worker re-reads the phone and the name at send time, so edits made after
					// validation are what gets sent.
					mPhoneStr = mPhoneNum.getText().toString().trim();
					String userNameStr = mUserName.getText().toString().trim();
					// The three requests run in a chain: name exists, then phone exists, then send
					// the code. A -1 or a "taken" result at any step ends the chain with its
					// message.
					int result = WebServiceHelper.getInstance().isAccountExists(userNameStr);
					if (result == -1) {
						mHandler.sendEmptyMessage(TIMEOUT);
					} else if (result == 1005) {
						mHandler.sendEmptyMessage(CHECK_NAME);
					} else {
						result = WebServiceHelper.getInstance().isPhoneNumberExists(mPhoneStr);
						if (result == -1) {
							mHandler.sendEmptyMessage(TIMEOUT);
						} else if (result == 1001) {
							mHandler.sendEmptyMessage(CHECK_PHONE);
						} else {
							result = WebServiceHelper.getInstance().getRegisterAuthCode(mPhoneStr);
							DialogHelper.instance().dismissProgressDialog();
							// Result 1 means the code was sent, and the countdown then starts from
							// this worker thread. Any other result is reported as TIMEOUT, which
							// re-enables the button.
							if (result == 1) {
								DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.service_error_SendPhoneAuthCodeSuccess);
								startTask();
							} else {
								mHandler.sendEmptyMessage(TIMEOUT);
							}
						}
					}
				}
			};
			mThread.start();
		} else {
			mGetAuthView.setEnabled(true);
		}
	}

	/**
	 * Nothing happens when the progress dialog does not open. The button is not disabled here.
	 */
	private void register() {
		boolean result = mDialogHelper.showProgressDialog(RegisterTwoActivity.this, false);
		if (result) {
			mThread = new Thread() {

				@Override
				public void run() {
					mPhoneStr = mPhoneNum.getText().toString().trim();
					RegisterData data = new RegisterData();
					data.userName = mUserName.getText().toString().trim();
					data.password = mPassword.getText().toString().trim();
					data.phoneNumber = mPhoneStr;
					data.authCode = mAuthStr;
					// The request carries the trimmed user name, password and phone plus mAuthStr.
					int result = WebServiceHelper.getInstance().register(data);
					DialogHelper.instance().dismissProgressDialog();
					if (result == 1) {
						DialogHelper.instance().showToast(RegisterTwoActivity.this, R.string.register_success);
						// Posting to mHandler runs exit on the main thread 1000 ms later, leaving
						// the success toast on screen before the activity closes.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								exit();
							}
						}, 1000);
					} else {
						// Any result other than 1 is turned into message text by MsgHelper and
						// shown as a toast.
						DialogHelper.instance().showToast(RegisterTwoActivity.this, MsgHelper.instance().getServiceMsg(result));
					}
				}
			};
			mThread.start();
		}
	}

	/**
	 * Cancelling first keeps only one countdown alive. The task first runs with no delay and then
	 * every 1000 ms at a fixed rate.
	 */
	private void startTask() {
		cancelTask();
		mTimerTask = new AuthTimerTask();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
	}

	/**
	 * The Timer is cancelled and dropped only when mTimerTask.cancel() returns true; for a
	 * repeating task that is when it was still scheduled. This is called from mHandler, from
	 * startTask and from clear.
	 */
	private void cancelTask() {
		if (null != mTimerTask) {
			if (mTimerTask.cancel()) {
				if (null != mTimer) {
					mTimer.cancel();
					mTimer = null;
				}
			}

			mTimerTask = null;
		}
	}

	/**
	 * Runs on the Timer's own thread and only sends messages, so every button change happens in
	 * mHandler. The count is decremented before it is sent, so it starts at 59.
	 */
	private class AuthTimerTask extends TimerTask {
		private int seconds = 60;

		@Override
		public void run() {
			seconds--;
			// Message.obtain takes a pooled message with mHandler as its target, so sendToTarget
			// delivers the tick there.
			Message m = Message.obtain(mHandler);
			m.what = REFRESH_GET_AUTH;
			m.arg1 = seconds;
			m.sendToTarget();
		}

	}

}
