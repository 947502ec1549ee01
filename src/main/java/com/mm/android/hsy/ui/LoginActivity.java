/*
 * Drives the sign-in screen. It restores the server URL, user name, password and a remember flag
 * from PreferencesHelper, checks the typed credentials, and runs the web-service login on a
 * background thread. On success it fills the shared UserInfoHelper and P2PHelper singletons, logs
 * into AVPlatformSDK, and subscribes the phone for push when the server reports no subscription.
 * It then opens MainActivity for a result. A notification message in the launch intent either
 * reopens MainActivity directly, when a session already exists, or starts an automatic login.
 * save() writes the form back to preferences, and exit() ends the whole process.
 */
package com.mm.android.hsy.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_Login;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_Login;
import com.dh.mm.android.client.P2PHelper;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.LoginResult;
import com.mm.android.hsy.webservice.entity.PushBean;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.Locale;

public class LoginActivity extends BaseFragmentActivity {
	
	/**
	 * Request code for starting MainActivity; onActivityResult reacts only to results carrying it.
	 */
	private static final int REQUEST = 100;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no login screen is alive.
	 */
	public static LoginActivity Instance = null;
	
	private TextView mAutoLoginView;
	private EditText mURLText;
	private EditText mUserName;
	private EditText mPassWord;	
	private DialogHelper mDialogHelper;
	private PreferencesHelper mPreferences;
	/**
	 * Mirrors the remember checkbox. It is loaded in initData and refreshed by save(), and it
	 * decides whether onCreate logs in at once and whether the password field is cleared after a
	 * login.
	 */
	private boolean mIsAutoLogin;
	private Dialog mUpdateDialog;
	
	private final Handler mHandler = new Handler();
	
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Configure.init(this);	
		
		super.onCreate(savedInstanceState);
		Instance = this;
		setContentView(R.layout.login);
		mRes = getResources();
		// initData must run before initUI, because initUI reads mPreferences and mIsAutoLogin.
		initData();
		initUI();
		String msg = getIntent().getStringExtra("msg");
		if (mIsAutoLogin) {
			// A stored new password takes precedence; when getNewPassword returns null the
			// previously saved password is used.
			String newPassword = mPreferences.getNewPassword();
			mPassWord.setText(newPassword == null ? mPreferences.getPassWord():newPassword);
			mUserName.setText(mPreferences.getUserName());
			// Auto-login skips validate(), so the restored fields go straight to the server.
			login(true);
		}
		openPush(msg);
	}	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent, so getIntent() returns the new message rather than
		// the one the activity was started with.
		setIntent(intent);
		String msg = getIntent().getStringExtra("msg");
		openPush(msg);
	}
	
	@Override
	protected void onDestroy() {
		if (mUpdateDialog != null) {
			mUpdateDialog.dismiss();
			mUpdateDialog = null;
		}
		DialogHelper.instance().dismissProgressDialog();
		// Persists the form while the views still exist, before the static reference is cleared.
		save();
		Instance = null;
		super.onDestroy();
	}
	
	private Resources mRes = null;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result code 1 from the main screen means the user chose to exit
		if(requestCode == REQUEST && resultCode == 1){
			exit();
		}
	}

	
	/**
	 * The back key never returns to a previous screen; it always shuts the app down through
	 * exit().
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				exit();		
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	/**
	 * Preferences are saved and the cache folder deleted before the SDK cleanup; System.exit then
	 * kills the process, so nothing queued after it runs.
	 */
	private void exit() {
		finish();
		save();
		Utils.DeleteFolder(((App)getApplication()).getCachePath());
		AVPlatformSDK.cleanup();  //调用清除库的接口
		System.exit(0);
	}

	private void initData() {
		mDialogHelper = DialogHelper.instance();
		mPreferences = PreferencesHelper.getInstance(this);
		mIsAutoLogin = mPreferences.isRemember();
	}

	private void initUI() {
		mURLText = (EditText) findViewById(R.id.login_url);
		String url = mPreferences.getServiceURL();
		if(url != null && url.length() > 0) {
			mURLText.setText(url);
		}
		
		mUserName = (EditText) findViewById(R.id.login_username);
		mUserName.setText(mPreferences.getUserName());
		
		mPassWord = (EditText) findViewById(R.id.login_password);
			
		mAutoLoginView = (TextView) findViewById(R.id.login_remember);
		// The view's selected state is the value save() later reads; the drawable only displays
		// it.
		setRemember(mIsAutoLogin, mAutoLoginView);
		mAutoLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRemember(!v.isSelected(), mAutoLoginView);
			}
		});
		
		View login = findViewById(R.id.login_login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validate())
					login(true);
			}
		});
		
		View register = findViewById(R.id.login_register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		TextView forget = (TextView) findViewById(R.id.login_forget);
		forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forget.getPaint().setAntiAlias(true); 
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgetPassword();
			}
		});
		TextView show = (TextView) findViewById(R.id.login_show);
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCameraShow();
			}
		});
		// Shrinks and indents the show label only when the UI language is English.
		if(Utils.isEnglishLanguage(this)) {
			show.setTextScaleX(0.7f);
			show.setPadding(45, 0, 0, 0);
		}
	}
	
	/**
	 * The TextView's selected flag doubles as the checkbox value, and the left drawable switches
	 * between check_on and check_off to match.
	 */
	private void setRemember(boolean remember, TextView view) {
		if (remember) {
			view.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.check_on, 0, 0, 0);
			view.setSelected(true);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.check_off, 0, 0, 0);
			view.setSelected(false);
		}
	}
	
	/**
	 * Checks in order: empty user name, empty password, then a password shorter than 6 characters
	 * after trimming. The first failure marks the field with an error and shows a toast. For
	 * example, "abc12 " trims to 5 characters and fails the length check.
	 */
	private boolean validate() {
		boolean success = false;
		String userName = mUserName.getText().toString().trim();
		if (userName.length() == 0) {
			mUserName.setError(getString(R.string.login_username_null));
			DialogHelper.instance().showToast(this, R.string.login_username_null);
		} else {
			String password = mPassWord.getText().toString()
					.trim();
			if (password == null || password.length() == 0) {
				mPassWord.setError(getString(R.string.common_msg_pwd_modify_pwd_not_null));
				DialogHelper.instance().showToast(this, R.string.common_msg_pwd_modify_pwd_not_null);
			} else if (password != null && password.length() < 6) {
				mPassWord.setError(getString(R.string.common_msg_pwd_modify_low_safe));
				DialogHelper.instance().showToast(this, R.string.common_msg_pwd_modify_low_safe);
			} else {
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * With needShow it first shows a progress dialog and gives up if DialogHelper does not show
	 * it. The network call runs on a new thread.
	 */
	private void login(final boolean needShow) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (needShow) {
					boolean show = mDialogHelper.showProgressDialog(LoginActivity.this, false);
					if(!show) return;
				}
				// A non-empty URL field overrides the endpoint in WebServiceHelper, App.mURL and
				// preferences before the request; an empty field keeps the current endpoint.
				String url = mURLText.getText().toString().trim();
				if(url.length() > 0) {
					WebServiceHelper.setURL(url);
					App.mURL = url;
					mPreferences.saveServiceURL(url);
				}
				new Thread() {
					public void run() {
						String userName = mUserName.getText().toString()
								.trim();
						String password = mPassWord.getText().toString()
								.trim();
						
						PreferencesHelper helper = PreferencesHelper
								.getInstance(LoginActivity.this);
						// The phone id sent to the server is normally the phone UID. When the UI
						// is English it is the GCM registration id instead, or "" when none is
						// registered.
						String phoneId = helper.getPhoneUID();
						
						boolean isEnglish = Utils.isEnglishLanguage(LoginActivity.this);
						if(isEnglish) {
							phoneId = helper.getGCMRegistID();
							if(phoneId == null) phoneId = "";
						}
						
						LoginResult loginResult = WebServiceHelper
								.getInstance().login(userName, password, phoneId);
						int ret = loginResult.errorCode;

						// An errorCode of 1 is the only value treated as a successful login here.
						if (ret == 1) {
							// The server-returned user name wins; the typed name is used only when
							// the server returns null or an empty string.
							if(loginResult.userName != null && !loginResult.userName.equals(""))
								UserInfoHelper.getInstance().mName =  loginResult.userName;
							else
								UserInfoHelper.getInstance().mName =  userName;
							UserInfoHelper.getInstance().mPassword = password;
							UserInfoHelper.getInstance().mUserId =  loginResult.userId;
							UserInfoHelper.getInstance().mSession =  loginResult.session;
							UserInfoHelper.getInstance().mPhoneId = phoneId;
							UserInfoHelper.getInstance().mSubscribe = loginResult.subscribe; 
							//save p2p info into p2phelper
							P2PHelper.instance().mP2pIp = loginResult.p2pIp;
							P2PHelper.instance().mP2pPort = loginResult.p2pPort;
							P2PHelper.instance().mUserName = loginResult.userName;
							P2PHelper.instance().mPassword = loginResult.passWord;
							
							AVP_IN_Login in = new AVP_IN_Login();
							in.username = loginResult.userName;
							in.password = password;
							AVP_OUT_Login out = new AVP_OUT_Login();
							AVPlatformSDK.login(in,out);
							// An empty subscribe value triggers push registration. The default
							// locale picks the language tag: "zh" gives zh_CN, anything else
							// en_US. mSubscribe becomes "1" only when registerPhone returns 1;
							// otherwise it stays empty and the login still proceeds.
							if (loginResult.subscribe.equals("")) {
								PushBean pushBean = new PushBean();
								String lang;
								if (Locale.getDefault().getLanguage().equals("zh")) {
									lang = "zh_CN";
									pushBean.phoneId = phoneId;
								} else {
									lang = "en_US";
									pushBean.phoneId = phoneId;
								}
								pushBean.language = lang;
								pushBean.subscribed = "1";
								
								if (WebServiceHelper.getInstance().registerPhone(loginResult.session,pushBean) == 1) {
									UserInfoHelper.getInstance().mSubscribe = "1";
								}	
							}
							mDialogHelper.dismissProgressDialog();
							if (ret == 1) {
								openMainActivity(false, null);
							}
							else if (ret == 1012) {
								openMainActivity(false, null);
							} else {
								mDialogHelper.showToast(
										LoginActivity.this, 
										MsgHelper.instance().getServiceMsg(ret));
							}
						} else {
							// Only the generic login-failed message clears the password field,
							// posted to the main thread through mHandler; other errors keep the
							// typed password.
							if ( MsgHelper.instance().getServiceMsg(ret) == R.string.service_error_login_failed)
							{
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										mPassWord.setText("");
									}
								});
							}
							mDialogHelper
									.showToast(
											LoginActivity.this, 
											MsgHelper.instance().getServiceMsg(ret));
							mDialogHelper.dismissProgressDialog();
						}
					}
				}.start();
			}
		});
		
	}
	
	/**
	 * Applies the URL field the same way login does, so registration talks to the same server.
	 */
	private  void register() {
		String url = mURLText.getText().toString().trim();
		if(url.length() > 0) {
			WebServiceHelper.setURL(url);
			App.mURL = url;
			mPreferences.saveServiceURL(url);
		}
		Intent i = new Intent();
		i.setClass(getApplicationContext(), RegisterTwoActivity.class);
		startActivity(i);		
	}
	
	/**
	 * Applies the URL field, then hands the typed user name to PasswordForgetActivity as the
	 * "userName" extra.
	 */
	private  void forgetPassword() {
		String url = mURLText.getText().toString().trim();
		if(url.length() > 0) {
			WebServiceHelper.setURL(url);
			App.mURL = url;
			mPreferences.saveServiceURL(url);
		}
		String userName = mUserName.getText().toString().trim();
		Intent i = new Intent();
		i.setClass(getApplicationContext(), PasswordForgetActivity.class);
		i.putExtra("userName", userName);
		startActivity(i);
		
	}
	
	/**
	 * Marks the account as logged in and starts MainActivity under REQUEST, so an exit result from
	 * it closes the app. save() runs before the password field is cleared, and the field is
	 * cleared only when remember is off.
	 */
	private void openMainActivity(final boolean isPush, final String msg) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mPreferences.setAccountLogin(true);
				Intent i = new Intent();
				i.setClass(getApplicationContext(), MainActivity.class);
				i.putExtra("isPush", isPush);
				i.putExtra("msg", msg);
				LoginActivity.this.startActivityForResult(i, REQUEST);
				save();
				if (mPassWord != null && !mIsAutoLogin) {
					mPassWord.setText("");
				}
			}
		});
	}
	
	private void openCameraShow() {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), CameraDemoActivity.class);
		// Request code 0 is ignored by onActivityResult.
		startActivityForResult(i, 0);
	}
	
	private void openPush(String msg) {
		// The notification id is the app_name resource id, so the shown notification is cancelled
		// on every start and new intent.
		int pushId = R.string.app_name;  
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
        nm.cancel(pushId);		
		// A null or empty message ends here, after the notification is cancelled.
		if (!TextUtils.isEmpty(msg)) {
			if (UserInfoHelper.getInstance().mSession == null) {
				// Without a session, a login starts only when remember is on and the account was
				// logged in before.
				if (mIsAutoLogin && mPreferences.getAccountLogin()) {
					login(true);					
				}
			} else {
				openMainActivity(true, msg);
			}
		}
	}
	
	private void save() {
		// Skipped when initUI never ran. The password is stored only with remember on and is
		// stored as "" otherwise. Any exception is printed and ignored, so leaving the screen is
		// never blocked.
		if (mAutoLoginView != null) {
			try {
				mIsAutoLogin = mAutoLoginView.isSelected();
				String userName = mUserName.getText().toString()
						.trim();
				String password = mPassWord.getText().toString()
						.trim();
				mPreferences.setRemember(mIsAutoLogin);
				mPreferences.saveUserName(userName);
				mPreferences.savePassword(mIsAutoLogin ? password : "");
				mPreferences.setAccountLogin(mIsAutoLogin);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
