/*
 * Initialises process-wide services when the application starts and holds static state shared by
 * the rest of the app. onCreate runs init, which configures the image loader, statistics and the
 * traffic service, picks GCM or JPush push by the device language, settles a persistent phone UID,
 * applies a stored service URL and prepares the database. The alarm list, its unread counter and
 * the device scene map are static and guarded by locks on the two collections; clear resets them
 * together with the login info and device state. getMessage pulls alarm and system messages from
 * the web service into that state and the database.
 */
package com.mm.android.hsy.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.google.android.gcm.GCMRegistrar;
import com.mm.android.hsy.R;
import com.mm.android.hsy.db.DBHelper;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.push.PushUtil;
import com.mm.android.hsy.service.TrafficService;
import com.mm.android.hsy.ui.TimeHandler;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.webservice.entity.LoginInfo;
import com.mm.android.hsy.webservice.entity.SystemMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class App extends Application {
	/**
	 * Maximum number of alarm messages getMessage requests in one call.
	 */
	public static final int MESSAGE_READ_COUNT = 10;
	public static final String APK_NAME = "hswx.apk";
	// intent action定义
	public static final String ACTION_INTENT_LOGOUT = "logout";
	public static final String ACTION_INTENT_CAPTURE = "refresh_image";
	public static final String ACTION_INTENT_PUSH = "refresh_push";
	public static final String ACTION_INTENT_DEVICE = "refresh_device";
	public static final String ACTION_INTENT_ALARM = "refresh_alarm";
	public static final String ACTION_INTENT_DEVICE_SCENE = "device_scene";
	public static final String ACTION_INTENT_DEVICE_SHARE = "device_share";
	public static final String ACTION_INTENT_ITEM_CLICK = "item_click";
	public static final String ACTION_INTENT_DE_CAM = "delete_cam";
	public static final String ACTION_INTENT_DE_SYS = "delete_sys";
	public static final String ACTION_INTENT_EDIT_MODE = "cancel_edit";
	// Signature permission a sender of the message screens' actions must hold (AndroidManifest.xml)
	public static final String PERMISSION_BROADCAST = "com.mm.android.hsy.permission.BROADCAST";
	
	public static final String TRAFFIC_PREFERENCE = "shadow_traffic";
	
	//TODO 项目相关配置
	public static final String PROJECT_NAME = "";
	
	private static final String TAG = "App";
	//TODO 开发调试相关配置
	public static boolean DEBUG_MODE = true;
	public static boolean EDIT_MODE = false;
	
	/**
	 * Default service address; init replaces it when preferences hold a non-empty URL.
	 */
	public static String mURL = "www.service.example";
	
	public static LoginInfo loginInfo = null;
	
	/**
	 * Has no lock of its own: every access here synchronizes on mAlarmList instead.
	 */
	private static int unReadMessage = 0;
	
	/**
	 * Each method here that reads or changes the list synchronizes on the list object itself.
	 */
	public static List<AlarmMessage> mAlarmList = new ArrayList<AlarmMessage>();
	
	public static Map<String, TimeHandler> mSceneMap = new HashMap<String, TimeHandler>();
	
	public static String appFileName = "HSWX";
	
	public static int DEVICE_STATE = 0;
	
	/**
	 * Built by initImageLoader, so it stays null until onCreate has run.
	 */
	public static DisplayImageOptions options;
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
		Log.d(TAG, "Application create");
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "Application Terminate");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	private void init() {
		initImageLoader(this);
		initBaiduStat();
		startFlowService();
		// Only one push service is started: GCM for an English-language device, JPush otherwise.
		if (Utils.isEnglishLanguage(getApplicationContext())) {
			initGCM();
		} else {
			JPushInterface.setDebugMode(false);	
			JPushInterface.init(this);
		}
		Utils.init(getPackageName());
		
		PreferencesHelper helper = PreferencesHelper.getInstance(getApplicationContext());
		String phoneUID = helper.getPhoneUID();
		// The UID is created once: the stored value wins, then the JPush device id, then a random
		// UUID. It is saved and registered as a push tag only on this first run.
		if (phoneUID == null) {
			phoneUID = JPushInterface.getUdid(getApplicationContext());
			if (phoneUID == null) {
				phoneUID = UUID.randomUUID().toString();
				Toast.makeText(getApplicationContext(), phoneUID, Toast.LENGTH_LONG).show();
			}
			helper.setPhoneUID(phoneUID);
			setTag(phoneUID);
		}
		
		String url = helper.getServiceURL();
		// A null or empty stored URL keeps the default in mURL and the web service helper.
		if (url != null && url.length() > 0) {
			mURL = url;
			WebServiceHelper.setURL(url);
		}
		
		// The database is opened only for initialisation and closed straight away.
		DBHelper dbHelper = new DBHelper();
		dbHelper.open(getApplicationContext());
		dbHelper.initDataBase();
		dbHelper.close();
	}
	
	/**
	 * Loads run below normal thread priority, newest request first, keeping one cached size per
	 * image in memory. Shared display options scale to the exact view size and fall back to fixed
	 * drawables for an empty URI or a failed load.
	 */
	public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs() // Remove for release app
        .build();
        //Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_stub)
        .cacheInMemory(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
    }
	
	/**
	 * Uses the last segment of the package name; for example "com.mm.android.hsy" gives
	 * "/sdcard/hsy/cache/" plus the user's name and a slash. The path goes to Utils.createFilePath
	 * before it is returned.
	 */
	public String getCachePath() {
		String pk = this.getPackageName();
		pk = pk.substring(pk.lastIndexOf(".") + 1);
		UserInfoHelper userHelper = UserInfoHelper.getInstance();
		String path = "/sdcard/" + pk + "/cache/" + userHelper.mName + "/";
		Utils.createFilePath(null, path);
		return path;
	}
	
	/**
	 * Returns null when no handler is stored for the code.
	 */
	public static TimeHandler getDeviceScene(String code) {
		TimeHandler th;
		synchronized (mSceneMap) {
			th = mSceneMap.get(code);
		}
		return th;
	}
	
	public static void setDeviceScene(String code, TimeHandler th) {
		synchronized (mSceneMap) {
			mSceneMap.put(code, th);
		}
	}
	
	public static void  removeDeviceScene(String code) {
		synchronized (mSceneMap) {
			if(mSceneMap.containsKey(code)) {
				mSceneMap.remove(code);
			}
		}
	}
	
	/**
	 * Returns the shared list itself; the lock covers only reading the reference, not the caller's
	 * later use of the list.
	 */
	public static List<AlarmMessage> getAlarmList() {
		List<AlarmMessage> alarmList;
		synchronized (mAlarmList) {
			alarmList = mAlarmList;
		}
		return alarmList;
	}
	
	/**
	 * Incoming messages replace stored ones with the same id, then go in as a block at index, or
	 * at the end when index is -1. Example: stored [A,B,C], incoming [B,D], index 0 gives
	 * [B,D,A,C]. The index applies to the list after removals.
	 */
	public static void AddAlarmList(int index, List<AlarmMessage> list) {
		synchronized (mAlarmList) {
			for (int i = 0; i < list.size(); ++i) {
				for (int j = 0; j < mAlarmList.size(); ++j) {
					if (list.get(i).id.equals(mAlarmList.get(j).id)) {
						// j-- rechecks the slot the next element shifts into, so adjacent
						// duplicates are all removed.
						mAlarmList.remove(j--);
					}
				}
			}
			if (index != -1) {
				mAlarmList.addAll(index, list);
			} else {
				mAlarmList.addAll(list);
			}
		}
	}
	
	/**
	 * A null list just empties the stored one.
	 */
	public static void setAlarmList(List<AlarmMessage> list) {
		synchronized (mAlarmList) {
			mAlarmList.clear();
			if (list != null) {
				mAlarmList.addAll(list);
			}
		}
	}
	
	public static int getUnReadCount() {
		synchronized (mAlarmList) {
			return unReadMessage;
		}
	}
	
	public static void setUnReadCount(int count) {
		synchronized (mAlarmList) {
			unReadMessage = count;
		}
	}
	
	/**
	 * Resets all shared session state; DEVICE_STATE and loginInfo are written without a lock.
	 */
	public static void clear() {
		synchronized (mSceneMap) {
			mSceneMap.clear();
		}
		DEVICE_STATE = 0;
		loginInfo = null;
		setAlarmList(null);
		setUnReadCount(0);
	}
	
	/**
	 * Unlike AddAlarmList, fetched alarms are appended without removing ones with the same id, and
	 * the unread count comes from the last fetched message. System messages are fetched after the
	 * last stored id, from "0" when none is stored; the newest remoteId is saved so the next call
	 * continues from there.
	 */
	public void getMessage(Context context) {
		DBHelper dbHelper = new DBHelper();
		dbHelper.open(context);  
		PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);
		List<AlarmMessage> countList = WebServiceHelper.getInstance().getAlarmMsgByRange(UserInfoHelper.getInstance().mSession, "-1", MESSAGE_READ_COUNT);
		if (countList != null && !countList.isEmpty()) {
			synchronized (mAlarmList) {
				mAlarmList.addAll(countList);
				unReadMessage = countList.get(countList.size()-1).unRead;
			}
		}
		String localSysID = preferencesHelper.getLastSystemID();
		if(localSysID == null) {
			localSysID = "0";
		}
		List<SystemMessage> list = WebServiceHelper.getInstance().getSystemMsg(UserInfoHelper.getInstance().mSession, localSysID);
		if(list != null && !list.isEmpty()) {
			dbHelper.insertSysMessage(list);
			preferencesHelper.setLastSystemID(list.get(list.size()-1).remoteId);
		}
		dbHelper.close();
	}
	
	/**
	 * Splits on commas into an ordered set that drops duplicates; if any piece fails PushUtil's
	 * check, the method returns and registers no tags at all.
	 */
	private void setTag(String tag) {
		String[] sArray = tag.split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String tagItem : sArray) {
			if (!PushUtil.isValidTagAndAlias(tagItem)) {
				return;
			}
			tagSet.add(tagItem);
		}
		JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet);
	}
	
	private void startFlowService() {
		Intent intent = new Intent(this, TrafficService.class);
		startService(intent);
	}
	
	private void initBaiduStat() {
		/** *
		 * 设置渠道ID
		 */
		StatService.setAppChannel(this, "testmarket", true);
		// 开启异常日志收集
		StatService.setOn(this, 1);
		/**
		 * 设置调试模式,在调试阶段打开，以便进行debug. 发布版本时请，务必关闭
		 */
		StatService.setDebugOn(true);
	}
	
	private void initGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// Registers only when no registration id is stored yet.
		if (GCMRegistrar.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
	}
}
