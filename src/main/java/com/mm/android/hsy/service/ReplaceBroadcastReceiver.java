package com.mm.android.hsy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

public class ReplaceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Deletes hswx.apk from the external storage root on any broadcast; the intent is not
		// checked.
		File localFile = new File(Environment.getExternalStorageDirectory(),
				"hswx.apk");
		if (localFile.exists()) {
			localFile.delete();
		}
	}

}
