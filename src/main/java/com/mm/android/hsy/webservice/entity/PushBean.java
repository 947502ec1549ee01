/*
 * Builds the JSON body for registering a phone for push messages, with defaults for language, time
 * format, subscription, push type and sound. toString and openPush produce the same object, and
 * both first set the shared static appId from the device's default locale.
 */
package com.mm.android.hsy.webservice.entity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBean {
	public String phoneId;
	public String language = "zh_CN";
	public String timeFormat = "yyyy-MM-dd HH:mm:ss";
	public String subscribed = "1";
	public String pushType = "ANDROID_JPUSH";
	public String sound = "0";
	/**
	 * Static, so every instance shares it and each serialization overwrites it: "2" when the
	 * default language is zh, "13" otherwise.
	 */
	public static String appId = "2";	
	public String toString()
	{
		if(Locale.getDefault().getLanguage().equals("zh")){
			appId = "2";
		}else{
			appId = "13";
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("phoneId", phoneId);
			obj.put("language", language);
			obj.put("timeFormat", timeFormat);
			// The subscribed field is sent under the key status.
			obj.put("status", subscribed);
			obj.put("pushType", pushType);
			obj.put("sound", sound);
			obj.put("appId", appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	
	public String openPush()
	{
		if(Locale.getDefault().getLanguage().equals("zh")){
			appId = "2";
		}else{
			appId = "13";
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("phoneId", phoneId);
			obj.put("language", language);
			obj.put("timeFormat", timeFormat);
			obj.put("status", subscribed);
			obj.put("pushType", pushType);
			obj.put("sound", sound);
			obj.put("appId", appId);
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		return obj.toString();
	}
}
