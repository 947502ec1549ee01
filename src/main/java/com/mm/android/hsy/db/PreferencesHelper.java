/*
 * Wraps one private SharedPreferences file that holds the login fields, the service address, the
 * push phone id and the id of the last fetched system message. getInstance hands out one shared
 * instance tied to the application context and rebuilds it only when that context differs. Every
 * write goes through commit, so the value is on disk when the setter returns.
 */
package com.mm.android.hsy.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

/**
 * The app's settings: login fields, the service URL, the phone id for push and the id of the last
 * system message fetched.
 */
public class PreferencesHelper {

	/**
	 * Existing installs read back values under these names and keys, so renaming one loses the
	 * value stored under it.
	 */
	private static final String NAME = "hsy_preferences";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_NEW_PASSWORD = "new_password";
	private static final String KEY_REMEMBER = "remember";
	private static final String KEY_ACCOUNT_LOGIN = "account_login";
	private static final String KEY_SERVICE_URL = "service_url";
	private static final String KEY_PHONE_UID = "phone_uid";
	private static final String KEY_LAST_SYSTEM_ID = "last_system_id";

	private static PreferencesHelper mInstance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private PreferencesHelper(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PreferencesHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The contexts are compared by identity, so the instance is rebuilt whenever the caller's
		// application context is a different object.
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new PreferencesHelper(app);
		}
		return mInstance;
	}

	private void putString(String key, String value) {
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		mPreferences.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public String getUserName() {
		// The user name and password read back as empty strings, not null, when they were never
		// saved.
		return mPreferences.getString(KEY_USER_NAME, "");
	}

	public void saveUserName(String userName) {
		putString(KEY_USER_NAME, userName);
	}

	public String getPassWord() {
		return mPreferences.getString(KEY_PASSWORD, "");
	}

	public void savePassword(String password) {
		putString(KEY_PASSWORD, password);
	}

	/**
	 * A password changed outside the login screen (password reset), handed over once: the login
	 * screen fills it in on the next automatic login. Null when there is none.
	 */
	public String getNewPassword() {
		// Reading and removing in one call makes the value one-shot: a second call returns null
		// until setNewPassword runs again.
		String password = mPreferences.getString(KEY_NEW_PASSWORD, null);
		mPreferences.edit().remove(KEY_NEW_PASSWORD).commit();
		return password;
	}

	public void setNewPassword(String password) {
		putString(KEY_NEW_PASSWORD, password);
	}

	public boolean isRemember() {
		return mPreferences.getBoolean(KEY_REMEMBER, false);
	}

	public void setRemember(boolean remember) {
		putBoolean(KEY_REMEMBER, remember);
	}

	public boolean getAccountLogin() {
		return mPreferences.getBoolean(KEY_ACCOUNT_LOGIN, false);
	}

	public void setAccountLogin(boolean login) {
		putBoolean(KEY_ACCOUNT_LOGIN, login);
	}

	/**
	 * host[:port] of the cloud service; null when never set.
	 */
	public String getServiceURL() {
		return mPreferences.getString(KEY_SERVICE_URL, null);
	}

	public void saveServiceURL(String url) {
		putString(KEY_SERVICE_URL, url);
	}

	/**
	 * Null until setPhoneUID stores an id.
	 */
	public String getPhoneUID() {
		return mPreferences.getString(KEY_PHONE_UID, null);
	}

	public void setPhoneUID(String uid) {
		putString(KEY_PHONE_UID, uid);
	}

	/**
	 * GCMRegistrar's registration id, the phone id of English-language phones; empty before
	 * registration.
	 */
	public String getGCMRegistID() {
		// This value is read from GCMRegistrar with the stored context, not from this preferences
		// file.
		return GCMRegistrar.getRegistrationId(mContext);
	}

	/**
	 * Null until the first setLastSystemID.
	 */
	public String getLastSystemID() {
		return mPreferences.getString(KEY_LAST_SYSTEM_ID, null);
	}

	public void setLastSystemID(String id) {
		putString(KEY_LAST_SYSTEM_ID, id);
	}
}
