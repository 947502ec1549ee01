/*
 * Holds the net SDK handle of one logged-in camera and turns the wanted Wi-Fi settings into one
 * JSON object, which AVNetSDK.AV_SetWifiConfig sends; a JSON error is logged and reported as
 * false.
 */
package com.mm.android.hsy.util;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a camera logged in over the LAN the network it is to join: builds the camera's Wi-Fi
 * setting and sends it through the net SDK.
 */
public class DHDeviceWifiHelper {
	private static final int KEY_COUNT = 4;
	private AV_HANDLE mDevice;

	public DHDeviceWifiHelper(AV_HANDLE device) {
		mDevice = device;
	}

	/**
	 * Sets the network without first asking the camera for the networks it sees. The password
	 * goes into key slot keyId of the four WEP/WPA key slots. Returns whether the camera took it.
	 */
	public boolean setWifiWithoutSearchList(String ssid, boolean linkEnable, String linkMode, int keyId, String password, String encryption) {
		try {
			JSONArray keys = new JSONArray();
			// Example: keyId 1 with password "abc" gives ["", "abc", "", ""]; a keyId outside 0..3
			// or a null password leaves all four empty.
			for (int i = 0; i < KEY_COUNT; i++) {
				keys.put(i == keyId && password != null ? password : "");
			}
			JSONObject config = new JSONObject();
			config.put("Enable", true);
			config.put("SSID", ssid);
			config.put("LinkEnable", linkEnable);
			config.put("LinkMode", linkMode);
			config.put("KeyID", keyId);
			config.put("Keys", keys);
			config.put("Encryption", encryption);
			return AVNetSDK.AV_SetWifiConfig(mDevice, config.toString());
		} catch (JSONException e) {
			Log.e("DHDeviceWifiHelper", "wifi配置组包失败", e);
			return false;
		}
	}
}
