/*
 * On any broadcast it receives, deletes the file named App.APK_NAME from the root of external
 * storage if that file exists, without looking at the intent's action.
 */
package com.mm.android.hsy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mm.android.hsy.app.App;

import java.io.File;

public class ReplaceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		File localFile = new File(Environment.getExternalStorageDirectory(),
				App.APK_NAME);
		if (localFile.exists()) {
			localFile.delete();
		}
	}

}
