/*
 * Static helpers used across the app's screens: input checks and filters on precompiled patterns,
 * full-screen flags, SD card room and capture paths, the data-limit check read from the traffic
 * preferences, file and folder helpers, an HTTP GET, and loading a device's scene schedule into
 * App's cache for getDeviceCurrentScene to read. The only shared state is mPackageName, set by
 * init.
 */
package com.mm.android.hsy.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.mm.android.hsy.app.App;
import com.mm.android.hsy.ui.TimeHandler;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

	/** Below this much free space the SD card counts as full. */
	private static final long MIN_FREE_BYTES = 2 * 1024 * 1024;

	/**
	 * Compiled once; matches() needs the whole string to fit.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z0-9_]+$");
	/** Symbols taken out of device and channel names (quotes among them). */
	private static final Pattern NAME_SYMBOLS = Pattern.compile(
			"[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘’“”；：。，、？]");
	/** Passwords keep printable ASCII only (spaces stay, for the screen to reject). */
	private static final Pattern PASSWORD_OUT = Pattern.compile("[^\\x20-\\x7E]");

	private static String mPackageName;

	public static void init(String packageName) {
		mPackageName = packageName;
	}

	/** Chinese mobile number: 11 digits starting 13..19. */
	public static boolean checkPhone(String phone) {
		// Example: 13812345678 passes; 12812345678 (second digit 2) and 1381234567 (10 digits)
		// fail.
		return phone != null && PHONE.matcher(phone).matches();
	}

	/** User name: letters, digits and underscores only. */
	public static boolean checkInput(String str) {
		return str != null && USER_NAME.matcher(str).matches();
	}

	public static String strFilter(String str) {
		// Example: "Front Door!" becomes "Front Door"; null gives an empty string.
		return str == null ? "" : NAME_SYMBOLS.matcher(str).replaceAll("");
	}

	public static String passWordFilter(String str) {
		// Example: "pa ss€" becomes "pa ss"; tabs and non-ASCII letters are removed too, and null
		// gives an empty string.
		return str == null ? "" : PASSWORD_OUT.matcher(str).replaceAll("");
	}

	public static boolean isEnglishLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && "en".equals(locale.getLanguage());
	}

	public static void setFullScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void quitFullScreen(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** False when the SD card has too little room left for a picture. */
	public static boolean checkSDCard() {
		File dir = Environment.getExternalStorageDirectory();
		// Example: 1.5 MB free returns false, and so does exactly 2,097,152 bytes, since the test
		// is strictly greater.
		return dir != null && dir.getUsableSpace() > MIN_FREE_BYTES;
	}

	/**
	 * A new file path on the SD card for a snapshot (type 0, .jpg) or a recording (other types,
	 * .dav): /sdcard/<last part of the package>/snapshot|record/<channel>_<yyyyMMddHHmmss>.ext. The
	 * folder is created.
	 */
	public static String getCapturePath(String packageName, int type, String channelName) {
		// Example: package "com.mm.android.hsy" gives folder "hsy", so a snapshot of channel
		// "Door" lands at <sdcard>/hsy/snapshot/Door_yyyyMMddHHmmss.jpg. Two calls in the same
		// second give the same name.
		String pk = packageName.substring(packageName.lastIndexOf(".") + 1);
		String dir = Environment.getExternalStorageDirectory().getPath() + "/" + pk + (type == 0 ? "/snapshot/" : "/record/");
		createFilePath(null, dir);
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		return dir + channelName + "_" + time + (type == 0 ? ".jpg" : ".dav");
	}

	/**
	 * True when the user must confirm before streaming: on mobile data ("needAlarm") with a limit
	 * set ("max" != 0) that this month's mobile traffic ("send" + "rev") has reached.
	 */
	public static boolean checkTraffic(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(App.TRAFFIC_PREFERENCE, Context.MODE_PRIVATE);
		boolean needAlarm = pref.getBoolean("needAlarm", false);
		// Example: max 1,000,000 with send 600,000 and rev 400,000 returns true; max 0 means no
		// limit and never asks.
		long max = pref.getLong("max", 0);
		long used = pref.getLong("send", 0) + pref.getLong("rev", 0);
		return needAlarm && max != 0 && used >= max;
	}

	/** Alarm type names by push type: 0 motion detection, 1 alarm input. */
	public static String[] getPushType(Context context) {
		if (isEnglishLanguage(context)) {
			return new String[] { "Motion Detection", "External" };
		}
		return new String[] { "动态检测", "外部报警" };
	}

	public static void showToastInThread(final Application application, final String text) {
		// Posts to the main looper, so it can be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Creates the folder parent/path (or path when parent is null); returns it. */
	public static String createFilePath(String parent, String path) {
		File dir = parent == null ? new File(path) : new File(parent, path);
		// An existing folder is left as it is.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/** Deletes a file or a folder with everything in it. */
	public static boolean DeleteFolder(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		// Children go first, since File.delete removes only an empty folder; a child that fails
		// shows up as the folder's own delete returning false.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/** The body of an HTTP GET, or null when it can't be had. */
	public static InputStream getInputStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			// On any other answer the connection is closed and null returned; on 200 the caller
			// gets the open stream and must close it.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Dims a disabled view (keeps the end state). */
	public static Animation getEnableAlpha() {
		// From and to alpha are both 0.5 with zero duration, so the view dims at once and
		// fillAfter keeps it dimmed.
		AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		return alpha;
	}

	/**
	 * Fetches the device's scene schedule on a worker thread, caches it with App.setDeviceScene
	 * and broadcasts App.ACTION_INTENT_DEVICE_SCENE with extra "devicecode".
	 */
	public static void getDeviceScene(Context context, final String code) {
		final Context app = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				DeviceInfo info = UserInfoHelper.getInstance().getDevice(code);
				// An unknown device gives TimeHandler a null address and port 0.
				TimeHandler th = new TimeHandler(info == null ? null : info.DMSIp, info == null ? 0 : info.DMSPort, code);
				// load runs on this worker thread; the broadcast follows the cache update, so
				// receivers can read the new schedule through getDeviceCurrentScene.
				th.load();
				App.setDeviceScene(code, th);
				Intent intent = new Intent(App.ACTION_INTENT_DEVICE_SCENE);
				intent.putExtra(Key.DEVICECODE, code);
				app.sendBroadcast(intent);
			}
		}.start();
	}

	/** The device's mode now from its cached schedule, else "normal". */
	public static String getDeviceCurrentScene(DeviceInfo info) {
		// No info or no cached schedule gives TimeHandler.MODE_NORMAL.
		TimeHandler th = info == null ? null : App.getDeviceScene(info.deviceCode);
		return th == null ? TimeHandler.MODE_NORMAL : th.getCurrentMode();
	}
}
