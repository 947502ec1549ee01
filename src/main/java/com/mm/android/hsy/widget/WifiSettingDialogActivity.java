/*
 * Shows a small choice screen for one device, whose code arrives in the launching intent. Continue
 * returns RESULT_OK and cancel returns RESULT_CANCELED, both closing the screen. The Wi-Fi entry
 * instead opens CameraWifiActivity with the same device code, then closes.
 */
package com.mm.android.hsy.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.ui.CameraWifiActivity;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

public class WifiSettingDialogActivity extends Activity {
	private String mDeviceCode;
	private boolean mIsScan = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDeviceCode = getIntent().getStringExtra("deviceCode");
		mIsScan = getIntent().getBooleanExtra("isScan", false);
		boolean showWifi = getIntent().getBooleanExtra("showWifi", false);

		this.setContentView(R.layout.camera_add_wifi_setting);
		View wifiView = findViewById(R.id.camera_add_wifi_set);
		wifiView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openWifiSettingDialog();
			};
		});

		View continueView = findViewById(R.id.camera_add_wifi_continue);
		continueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				exit();
			}
		});

		TextView cancelView = (TextView)findViewById(R.id.camera_add_wifi_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				exit();
			}
		});
		
		// Without a scan, the continue button is hidden and cancel is relabelled, so only the
		// Wi-Fi entry or declining remain.
		if (!mIsScan){
			continueView.setVisibility(View.GONE);
			cancelView.setText(R.string.camera_add_set_wifi_no);
		} else {
			if (!showWifi){
				wifiView.setVisibility(View.GONE);
			}
		}

		// The Wi-Fi setting entry is finally shown only for devices that support Wi-Fi
		DeviceInfo device = UserInfoHelper.getInstance().getDevice(mDeviceCode);
		// This check runs last, so whether the device record has Wi-Fi decides the entry's
		// visibility whatever isScan and showWifi chose above.
		if (device != null && device.hasWifi){
			wifiView.setVisibility(View.VISIBLE);
		} else {
			wifiView.setVisibility(View.GONE);
		}

	}

	private void openWifiSettingDialog() {
		Intent intent = new Intent();
		intent.putExtra("deviceCode", mDeviceCode);
		intent.setClass(getApplicationContext(), CameraWifiActivity.class);
		startActivity(intent);
		// No setResult call precedes this, so the caller receives Android's default
		// RESULT_CANCELED.
		exit();
	}

	private void exit(){
		finish();
	}
}
