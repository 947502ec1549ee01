/*
 * Runs a repeating job on the main-thread Handler. onCreate posts the service itself, run calls
 * startBind and then reposts itself after the delay, and onDestroy removes the pending callback
 * and shuts the pool down. Each pass reads the user's device map and hands one bindDHP2PPort call
 * per online device to a cached thread pool, so the binding work stays off the Handler thread.
 */
package com.mm.android.hsy.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dh.mm.android.client.P2PHelper;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BindP2PService extends Service implements Runnable{

	private Handler mHandler;
	/**
	 * Two minutes between passes: 1000 ms × 60 × 2 = 120000 ms.
	 */
	private long delay = 1000 * 60 * 2;
	private ExecutorService cachedThreadPool;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cachedThreadPool = Executors.newCachedThreadPool();
		mHandler = new Handler();
		mHandler.post(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(this);
		cachedThreadPool.shutdown();
	}
	
	private void startBind(){
		Map<String, DeviceInfo> deviceMap = UserInfoHelper.getInstance().getDeviceList();
		if(null == deviceMap || deviceMap.isEmpty()){
			return;
		}
		
		 for (final DeviceInfo device : deviceMap.values()) {
			 if(device.isOnline == 1){
				 Runnable runnable = new Runnable() {
					 public void run() {
						 P2PHelper.instance().bindDHP2PPort(device.deviceCode);
					 }
				 };
				cachedThreadPool.execute(runnable);
			 }
		 }
	}

	@Override
	public void run() {
		startBind();
		mHandler.postDelayed(this, delay);
	}
	
}
