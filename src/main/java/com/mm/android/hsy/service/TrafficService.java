/*
 * Keeps monthly and daily counts of this app's own network bytes in the App.TRAFFIC_PREFERENCE
 * preferences. A Timer task runs every 3 seconds and reads the UID's TrafficStats counters. It
 * adds the bytes since the stored baseline to either the mobile totals or the Wi-Fi totals, then
 * stores a new baseline. The mobile totals are compared with a stored "max" and may raise a
 * system-alert dialog through the main Handler. A connectivity receiver records in "needAlarm"
 * whether mobile data is up. onDestroy starts the service again.
 */
package com.mm.android.hsy.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficService extends Service {

	private final Handler mHandler = new Handler();
	
	private int mUID;

	private TimerTask mTimerTask;

	private Timer mTimer;
	
	private ConnectivityManager mConnManager;
	
	private TrafficBroadcast mBroadcast;
	
	private AlertDialog mDialog;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// TrafficStats is queried by this UID, so only this app's own traffic is counted.
		mUID = android.os.Process.myUid();
		Log.d("25845", "-uid---: " + mUID);
		register();
		startTask();
		super.onCreate();
	}
	
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, Service.START_STICKY); 
	}

	@Override
	public void onDestroy() {
		stopTask();
		unRegister();
		dismissDialog();
		// Starting a fresh instance from onDestroy brings the service back after it is stopped.
		startService(new Intent(this, TrafficService.class));
		super.onDestroy();
	}

	private void startTask() {
		// Stopping first means repeated calls never leave two timers running.
		stopTask();
		mTimerTask = new TrafficTimerTask();
		mTimer = new Timer();
		// The first run starts at once (delay 0) and then repeats every 3000 ms on the Timer's own
		// thread, not the main thread.
		mTimer.scheduleAtFixedRate(mTimerTask, 0, (3 * 1000));
	}

	private void stopTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mBroadcast = new TrafficBroadcast();
		registerReceiver(mBroadcast, filter);
	}
	
	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		} 
	}
	 

	private class TrafficTimerTask extends TimerTask {

		@Override
		public void run() {
			Time time = new Time();
			time.setToNow();
			String month = String.format("%04d-%02d", time.year,
					(time.month + 1));
			// Daily keys such as "17-gprs" hold only the day of the month. Because a new month
			// clears the preferences, each key holds one day of the current month.
			String sGprs = String.format("%d-%s", time.monthDay, "gprs");
			String sWii = String.format("%d-%s", time.monthDay, "wii");

			SharedPreferences pref = getSharedPreferences(App.TRAFFIC_PREFERENCE,
					Context.MODE_PRIVATE);

			NetworkInfo wifiNetInfo = mConnManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNetInfo = mConnManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			SharedPreferences.Editor editor = pref.edit();
			// The default "2000-01" makes the very first run look like a month change.
			String sMonth = pref.getString("month", "2000-01");
			// The reads below run after this commit, so a new month starts every counter at zero,
			// including "max" and "firstAlarm". The baseline ("besend", "berev", "first") stays, so
			// bytes counted last month are not counted again.
			if (!sMonth.equals(month)) {
				editor.clear();
				editor.putLong("besend", pref.getLong("besend", 0));
				editor.putLong("berev", pref.getLong("berev", 0));
				editor.putBoolean("first", pref.getBoolean("first", true));
				editor.commit();
			}
			// "month" is put after the clear has been committed, so it survives and is written by
			// the next commit.
			editor.putString("month", month);
			long lastBeSend = pref.getLong("besend", 0);
			long lastBeRev = pref.getLong("berev", 0);

			long netLastSend = pref.getLong("send", 0);
			long netLastRev = pref.getLong("rev", 0);

			long wiiLastSend = pref.getLong("wisend", 0);
			long wiiLastRev = pref.getLong("wirev", 0);

			// 不同日期，只保留流量的值
			long gprsLast = pref.getLong(sGprs, 0);
			long wiiTotal = pref.getLong(sWii, 0);

			boolean isFirst = false;
			long send = 0;
			long rev = 0;
			// When per-UID counters are unsupported, nothing is counted or committed on this tick.
			if (TrafficStats.getUidTxBytes(mUID) == TrafficStats.UNSUPPORTED) {
				Log.d("25845", "-----uid error------");
			} else if (mobileNetInfo != null
					&& mobileNetInfo.getState() == NetworkInfo.State.CONNECTED
					&& (wifiNetInfo == null || wifiNetInfo.getState() != NetworkInfo.State.CONNECTED)) {
				// This branch is used only when mobile is connected and Wi-Fi is not. Every other
				// state, including both being down, is counted as Wi-Fi.
				isFirst = pref.getBoolean("first", true);
				if (!isFirst) {
					// The increment is the counter minus the baseline, clamped to 0 if the counter
					// fell below it. For example, a baseline of 5000 and a counter of 5600 adds
					// 600 bytes.
					send = TrafficStats.getUidTxBytes(mUID) - lastBeSend;
					rev = TrafficStats.getUidRxBytes(mUID) - lastBeRev;
					if (send < 0) {
						send = 0;
					}
					if (rev < 0) {
						rev = 0;
					}

					editor.putLong("send", send + netLastSend);
					editor.putLong("rev", rev + netLastRev);
					editor.putLong(sGprs, send + rev + gprsLast);
				} else {
					// The first run has no baseline yet, so everything the counter shows so far is
					// taken as new traffic.
					send = TrafficStats.getUidTxBytes(mUID);
					rev = TrafficStats.getUidRxBytes(mUID);
					long total = send + rev + gprsLast;

					editor.putLong("send", send + netLastSend);
					editor.putLong("rev", rev + netLastRev);
					editor.putLong(sGprs, total);
					editor.putBoolean("first", false);
				}

				// 超过阈值，需要显示dialog
				boolean firstAlarm = pref.getBoolean("firstAlarm", true);
				long max = pref.getLong("max", 0);
				// These values are read from pref, not from the uncommitted editor, so the check
				// sees the totals from the previous tick. A max of 0 turns the alarm off.
				long temp = pref.getLong("send", 0) + pref.getLong("rev", 0);
				
				if( firstAlarm && (max!=0) && (temp >= max) ){
					showAlarmDialog();
				}

				// The baseline is read again and stored, so the next tick counts only bytes after
				// this point.
				lastBeSend = TrafficStats.getUidTxBytes(mUID);
				lastBeRev = TrafficStats.getUidRxBytes(mUID);
				editor.putLong("besend", lastBeSend);
				editor.putLong("berev", lastBeRev);
				editor.commit();

			} else {
				// Uses the same baseline arithmetic as the mobile branch but writes "wisend",
				// "wirev" and the "-wii" day key, with no alarm check.
				isFirst = pref.getBoolean("first", true);
				if (!isFirst) {
					send = TrafficStats.getUidTxBytes(mUID) - lastBeSend;
					rev = TrafficStats.getUidRxBytes(mUID) - lastBeRev;
					if (send < 0) {
						send = 0;
					}
					if (rev < 0) {
						rev = 0;
					}
					editor.putLong("wisend", send + wiiLastSend);
					editor.putLong("wirev", rev + wiiLastRev);
					editor.putLong(sWii, send + rev + wiiTotal);
				} else {
					send = TrafficStats.getUidTxBytes(mUID);
					rev = TrafficStats.getUidRxBytes(mUID);

					editor.putLong("wisend", send + wiiLastSend);
					editor.putLong("wirev", rev + wiiLastRev);
					editor.putLong(sWii, send + rev + wiiTotal);
					editor.putBoolean("first", false);
				}

				lastBeSend = TrafficStats.getUidTxBytes(mUID);
				lastBeRev = TrafficStats.getUidRxBytes(mUID);
				editor.putLong("besend", lastBeSend);
				editor.putLong("berev", lastBeRev);
				editor.commit();
			}

		}
	}

	private void showAlarmDialog(){
		 
		mHandler.post(new Runnable() {
			public void run() {
				//暂时只限一次
				if( isForeGround(TrafficService.this) && (mDialog==null || !mDialog.isShowing()) ){
					AlertDialog.Builder builder = new AlertDialog.Builder(TrafficService.this);
					mDialog = builder.create();
					// The system-alert window type lets a Service context show a dialog without an
					// Activity.
					mDialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					View view = View.inflate(TrafficService.this.getApplicationContext(), R.layout.traffic_alarm_global, null);
					View confirm = view.findViewById(R.id.traffic_alarm_confirm);
					confirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							SharedPreferences pref = getSharedPreferences(App.TRAFFIC_PREFERENCE,Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("firstAlarm", false);
							edit.commit();
							mDialog.dismiss();
						}
					});
					mDialog.show();
					mDialog.setContentView(view);
				}
				
			}
		});
	}
	
	private void dismissDialog(){
		if( mDialog != null && mDialog.isShowing() ){
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Checks the first process whose name equals the package name. The result is false if that
	 * process is not foreground or no process matches.
	 */
	private boolean isForeGround(Context context){
		boolean isForeGround = false;
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) { 
			if (appProcess.processName.equals(context.getPackageName())) { 
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { 
					isForeGround = true; 
				} 
				break; 
			} 
		} 
		return isForeGround;
	}
	
	
	private class TrafficBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Wi-Fi connected or connecting writes false, then mobile connected or connecting
			// writes true, so mobile wins when both are up. If neither is up, "needAlarm" keeps
			// its old value.
			if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ){
				SharedPreferences pref = getSharedPreferences(App.TRAFFIC_PREFERENCE,Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				boolean result = false;
				NetworkInfo wiiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if( wiiInfo != null ){
					 NetworkInfo.State wiiState = wiiInfo.getState();
					 if( (wiiState==NetworkInfo.State.CONNECTED || wiiState==NetworkInfo.State.CONNECTING)){
						 result = false;
						 edit.putBoolean("needAlarm", result);  
					 }
				}
				
				NetworkInfo gprsInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if( gprsInfo != null ){
					 NetworkInfo.State gprsState = gprsInfo.getState();
					 if( (gprsState==NetworkInfo.State.CONNECTED || gprsState==NetworkInfo.State.CONNECTING)){
						 result = true;
						 edit.putBoolean("needAlarm", result);
					 }	
				}
			
				edit.commit();
			}
		}
		
	}
	
}
