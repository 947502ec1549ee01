/*
 * Turns numeric error codes into string resource ids for messages. A single lazily created
 * instance fills two fixed maps once: one for service error codes and one for platform errors.
 * Each lookup falls back to a default message when the code is absent.
 */
package com.mm.android.hsy.util;

import com.mm.android.hsy.R;

import java.util.HashMap;

public class MsgHelper {

	private static MsgHelper mInstance;
	
	private HashMap<Integer,Integer> mServiceMap;
	private HashMap<Integer,Integer> mPlatformMap;

	private MsgHelper() {
		mServiceMap = new HashMap<Integer, Integer>();
		//网络请求超时
		mServiceMap.put(-1, R.string.common_msg_request_timeout);
		mServiceMap.put(0, R.string.service_error);
		mServiceMap.put(1005, R.string.service_error_AccountAlreadyExists);
		mServiceMap.put(1001, R.string.service_error_PhoneAlreadyRegisted);
		mServiceMap.put(1004, R.string.service_error_PhoneAuthCodeNotCorrect);
		mServiceMap.put(1006, R.string.service_error_PhoneNumberNotExsit);
		mServiceMap.put(1008, R.string.service_error_SendPhoneAuthCodeFailed);
		mServiceMap.put(1010, R.string.service_error_param_invalid);
		mServiceMap.put(1011, R.string.login_psw_error);
		mServiceMap.put(1002, R.string.common_msg_pwd_modify_pwd_error);
		mServiceMap.put(1009, R.string.service_error_login_failed);
		mServiceMap.put(1007, R.string.random_authData_timeout);
		mServiceMap.put(1013, R.string.service_error_DeviceNotExists);
		mServiceMap.put(1014, R.string.service_error_DeviceNotAdd);
		mServiceMap.put(1015, R.string.common_msg_user_not_exist);
		mServiceMap.put(1016, R.string.camera_add_device_exsit);
		mServiceMap.put(1017, R.string.service_error_DeviceAlreadyAddSelf);
		mServiceMap.put(1018, R.string.service_error_DeviceNotOnline);
		mServiceMap.put(1012,  R.string.data_null);
		mServiceMap.put(2010,  R.string.account_close);
		
		//平台运行错误
		mPlatformMap = new HashMap<Integer, Integer>();
		mPlatformMap.put(-8, R.string.talk_failed);
		mPlatformMap.put(-9, R.string.talk_notSupport);
	}
	
	public static MsgHelper instance(){
		if (mInstance == null) {
			mInstance = new MsgHelper();
		}
		return mInstance;
	}
	
	public int getServiceMsg(int errorCode){
		// Example: 1011 gives login_psw_error, while an unlisted code such as 9999 gives the
		// unknown-error message.
		int msg = R.string.common_msg_unknow_error;
		if (mServiceMap.containsKey(errorCode)) {
			msg = mServiceMap.get(errorCode);
		}
		
		return msg;
		
	}
	
	public int getPlatformMsg(int errorCode){
		// Unlisted platform codes fall back to the request-timeout message, the same one service
		// code -1 maps to; -8 and -9 give the talk messages.
		int msg = R.string.common_msg_request_timeout;
		if (mPlatformMap.containsKey(errorCode)) {
			msg = mPlatformMap.get(errorCode);
		}
		
		return msg;
		
	}
}
