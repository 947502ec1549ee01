/*
 * Lets the user add cameras to the account in three ways: a timed LAN multicast search whose hits
 * get an add button, a serial number typed in or read by the barcode scanner, and a wireless tab
 * that lists device access points and pushes the phone's chosen Wi-Fi settings into one of them.
 * Worker threads and broadcast receivers report back through the main-thread Handler mHandler. Its
 * message codes drive setWifiByStep through these steps: check the password, join the device
 * access point, search for the device, log in and set its Wi-Fi, then rejoin the original network.
 * mWifiOptMachine, mIsWifiScanFinished and mCurrentWifiSetProgress are shared between threads, and
 * mThread holds the single worker that cancelThread waits for.
 */
package com.mm.android.hsy.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.LanDevice;
import com.mm.android.avnetsdk.param.SearchLanDeviceListener;
import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.util.DHDeviceWifiHelper;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.SearchDeviceHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.util.WifiHelper;
import com.mm.android.hsy.util.WifiHelper.WifiCipherType;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.WifiSettingDialogActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SearchLanDeviceListener so every LAN search started here reports hits to
 * onFindDevice, and ConnectStatusListener so login can pass this activity as its status callback.
 */
public class CameraAddActivity extends BaseFragmentActivity implements SearchLanDeviceListener, ConnectStatusListener{
    /**
     * Handler message codes for the search and add flows. OPENDIALOG and OPENSCAN are instead
     * request codes for startActivityForResult. The Wi-Fi setup codes further down use the 200
     * range, so the two sets do not collide in the shared handler.
     */
    private static final int SEARCH_FINISH = 100;
    private static final int DOWNLOAD_FINISH = 101;
    private static final int ADD_BY_SERIAL = 102;
    private static final int ADD_BY_WLAN = 103;
    private static final int OPENDIALOG = 104;
    private static final int OPENSCAN = 105;
    private static final String TAG = "multicast.test"; 
    /**
     * Length in milliseconds of a LAN search. It is passed both to the search helper and to the
     * delayed stop runnable in startSearch.
     */
    private static final int TIMEOUT = 5000;
    private TextView mSearchBtn;
    private TextView mSearchIcon;
    private TextView mSearchResult;
    private ProgressBar mProgressBar;
    private GridView mGridView;
    private SearchAdapter mAdapter;
    /**
     * Backs SearchAdapter. onFindDevice appends to it on the UI thread, and SEARCH_FINISH prunes
     * it.
     */
    private List<LanDevice> mDeviceList = new ArrayList<LanDevice>();
    private Runnable mRunnable;
    private EditText mSerialNum;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Serial snapshot built by stopSearch's short thread. SEARCH_FINISH keeps only devices whose
     * serial appears in it.
     */
    private List<String> mDeviceCodeList;
    /**
     * Single worker slot shared by addCamera, getWifiList and STEP_SET_WIFI. cancelThread joins
     * the old worker before a new one is stored.
     */
    private Thread mThread;
    private DialogHelper mDialogHelper;
    private Bitmap mBitmapTmp;
    private int mWidth;
    private int mHeight;
    private int mSearchId = 0;
    
    /**
     * Starts as TAB_UNKNOWN so the first changeTab call from onCreate is not skipped by the
     * same-tab check.
     */
    private TabType mCurrentTab = TabType.TAB_UNKNOWN;
    private TextView mTabWire = null;
    private TextView mTabWireless = null;
    private View mViewWire = null;
    private View mViewWireless = null;
    private final String DH_DEFAULT_PASSWORD = "";
    /**
     * Substring whose presence in an SSID marks the network as a device access point rather than
     * an ordinary network.
     */
    private final String DH_DEVICE_SUFFIX = "Dahua_";
    private WifiHelper mWifiHelper = null;
    private WifiInfo mWifiInfo = null;
    /**
     * Snapshot of the network the phone was on at launch, taken by NetworkConnectChangedReceiver.
     * STEP_RECONNECT_ORIGINAL_AP rejoins it, through mOriginalWifiConfig when the device was given
     * that same network.
     */
    private WifiInfo mOriginalWifiInfo = null;
    private WifiConfiguration mOriginalWifiConfig = null;
    /**
     * True only when the first connectivity broadcast after launch found Wi-Fi connected. While
     * false, leaving the wireless tab, closing the activity and the reconnect step all switch
     * Wi-Fi off instead of rejoining a network.
     */
    private boolean mIsWifiConnection = false;
    /**
     * Scan results whose SSID contains DH_DEVICE_SUFFIX, shown as device access points in the
     * wireless grid.
     */
    private List<ScanResult> mWifiResultList = new ArrayList<ScanResult>();
    /**
     * All other scan results. These are the networks offered for the device to join, and the list
     * getCipherTypeDueSSID reads ciphers from.
     */
    private List<ScanResult> mWifiResultWithNonDHList = new ArrayList<ScanResult>();
    private WirelessGridAdapter mGridAdapter = null;
    private GridView mGridViewWireless = null;
    private TextView mTextViewSearching = null;
    private View mViewSearchEmpty = null;
    private TextView mTextViewResearch = null;
    /**
     * Cleared by the first connectivity broadcast handled, whatever it reports. Because of this
     * the original network is captured once, and changeTab does not switch Wi-Fi off before that
     * capture has happened.
     */
    private boolean mIsFirstTimeOpenThisActivity = true;
    /**
     * Swaps the visible pane and tab backgrounds; tapping the current tab again does nothing.
     * Entering the wireless tab shows the refresh button and rescans, which may switch Wi-Fi on.
     * Returning to the wired tab switches Wi-Fi off again, but only once the launch state is
     * recorded and only if the phone was not on Wi-Fi at launch.
     */
    private void changeTab(TabType tabType) {
        if (mCurrentTab == tabType) {
            return;
        }
        if (tabType == TabType.TAB_WIRE) {
            mTabWire.setBackgroundResource(R.drawable.sc_left_pressed);
            mTabWireless.setBackgroundResource(R.drawable.sc_right);
            mViewWire.setVisibility(View.VISIBLE);
            mViewWireless.setVisibility(View.GONE);
            findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
            if (!mIsFirstTimeOpenThisActivity && !mIsWifiConnection) {
                mWifiHelper.closeWifi();
            }
        }
        else if (tabType == TabType.TAB_WIRELESS) {
            mTabWireless.setBackgroundResource(R.drawable.sc_right_pressed);
            mTabWire.setBackgroundResource(R.drawable.sc_left);
            mViewWireless.setVisibility(View.VISIBLE);
            mViewWire.setVisibility(View.GONE);
            findViewById(R.id.title_right).setVisibility(View.VISIBLE);
            getWifiList();
        }
        mCurrentTab = tabType;
    }
    /**
     * Linear scan of the account's cached devices, comparing serialNum with the given code; a null
     * map counts as not present. MSG_SET_WIFI_OK uses the result to choose between inserting a
     * placeholder device and updating the existing entry.
     */
    private boolean isDeviceExistInLocalList(String deviceCode) {
        boolean isExist = false;
        Map<String, DeviceInfo> deviceMap = UserInfoHelper.getInstance().getDeviceList();
        if (deviceMap != null) {
            Iterator<Map.Entry<String, DeviceInfo>> it = deviceMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DeviceInfo> entry = it.next();
                DeviceInfo device = entry.getValue();
                if (device.serialNum.equals(deviceCode)) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initUI, because initUI attaches the adapters initData creates.
        // Both receivers are registered before the first tab is shown, so a later switch to the
        // wireless tab can rely on the scan-finished and connected signals.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_add);
        
        mRes = this.getResources();
        
        // Keeps the keyboard hidden when the screen opens, and resizes the layout when it appears
        // so the serial field stays in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        initData();
        initUI();
        initNetworkReceiver();
        initWifiScanResultReceiver();
        changeTab(TabType.TAB_WIRE);
        searchDevice = new SearchDeviceHelper();
        mProgressBar.setVisibility(View.GONE);
        mSearchBtn.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // exit has already called clear before finish, so this is a second call. clear tolerates
        // the repeat because it releases the multicast lock only while it is non-null. Wi-Fi is
        // switched off only if the phone was not on Wi-Fi when the activity started.
        clear();
        searchDevice.close();
        if (mBitmapTmp != null) {
            mBitmapTmp.recycle();
            mBitmapTmp = null;
        }
        unregisterReceiver(mNetworkConnectChangedReceiver);
        unregisterReceiver(mWifiScanResultReceiver);
        if (!mIsWifiConnection) {
            mWifiHelper.closeWifi();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 按下返回键时退出
        boolean isHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            isHandle = true;
        }
        if(!isHandle){
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPENDIALOG && resultCode == RESULT_OK) {
            // An OK from the Wi-Fi settings screen clears the serial field so the same text is not
            // submitted again.
            mSerialNum.setText("");
        } else if (requestCode == OPENSCAN && resultCode == RESULT_OK) { // the scanned text is added as a typed serial
            mSerialNum.setText(data.getStringExtra("result"));
            // Clicking the add button reuses its listener. The scanned text is therefore trimmed,
            // upper-cased and ignored when empty, exactly like typed input.
            findViewById(R.id.camera_add_serial).performClick();
        }
    }
    
    private void initData() {
        WifiManager wifiManager = (WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE);
        // Android filters incoming multicast packets unless a multicast lock is held, and the LAN
        // search depends on them. clear releases the lock.
        multicastLock = wifiManager.createMulticastLock(TAG);
        multicastLock.acquire();
        
        // Cell width for a two-column grid after four item margins, with a 4:3 height. For example
        // a 720 px screen and a 20 px margin give (720 - 80) / 2 = 320 px wide and 320 * 3 / 4 =
        // 240 px high. SearchAdapter sizes each snapshot to these values.
        mWidth = (Configure.screenWidth - getResources().getDimensionPixelOffset(R.dimen.grid_item_margin) * 4) / 2;
        mHeight = mWidth * 3 / 4;
        
        // Placeholder image scaled to the cell size; it is recycled in onDestroy.
        mBitmapTmp = BitmapFactory.decodeResource(getResources(), R.drawable.camera_add_null);
        mBitmapTmp = Bitmap.createScaledBitmap(mBitmapTmp, mWidth, mHeight, false);        
        mDialogHelper = DialogHelper.instance();
        mWifiHelper = new WifiHelper(wifiManager);
        mGridAdapter = new WirelessGridAdapter(getApplicationContext());
        mWifiListAdapter = new WifiListAdapter(getApplicationContext());
    }
    
    private void initUI() {
        initTitle();
        
        View search = findViewById(R.id.camera_add_search_parent);
        // Tapping the search area shows the result grid whenever the last search left any devices.
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mDeviceList.isEmpty()) {
                    if (mGridView.getVisibility() == View.VISIBLE) {
                        mGridView.setVisibility(View.VISIBLE);
                    } else {
                        mGridView.setVisibility(View.VISIBLE);
                    }
                } 
            }
        });
        
        View scanning = findViewById(R.id.camera_add_barcode);
        scanning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openScan();
            }
        });

        mSearchResult = (TextView) findViewById(R.id.camera_add_serach_text);
        mProgressBar = (ProgressBar) findViewById(R.id.camera_add_search_dialog);
        mSearchIcon = (TextView) findViewById(R.id.camera_add_search_icon);
        mSearchBtn = (TextView) findViewById(R.id.camera_add_search_btn);
        // English labels are squeezed to 65% width so the longer text fits the search button.
        if (Utils.isEnglishLanguage(this)) {
            mSearchBtn.setTextScaleX(0.65f);
        }
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSearch();
            }
        });
        
        mGridView = (GridView) findViewById(R.id.camera_add_search_result);
        mAdapter = new SearchAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setBackgroundResource(R.drawable.surface_bg_normal);
        
        mSerialNum = (EditText) findViewById(R.id.camera_add_serial_edit);
        View addView = findViewById(R.id.camera_add_serial);
        addView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The serial is normalised to trimmed upper case. Position -1 marks a typed or
                // scanned entry, so addCamera reports it as ADD_BY_SERIAL.
                String serial = mSerialNum.getText().toString().trim().toUpperCase();
                if (serial.length() != 0) {
                    addCamera(serial, -1);
                }
            }
        });
        
        mTabWire = (TextView)findViewById(R.id.camera_add_tab_wire);
        mTabWireless = (TextView)findViewById(R.id.camera_add_tab_wireless);
        mViewWire = findViewById(R.id.camera_add_view_wire);
        mViewWireless = findViewById(R.id.camera_add_view_wireless);
        mTabWire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(TabType.TAB_WIRE);
            }
        });
        mTabWireless.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(TabType.TAB_WIRELESS);
            }
        });
        mGridViewWireless = (GridView) findViewById(R.id.ap_manager_grid);
        mGridViewWireless.setAdapter(mGridAdapter);
        mTextViewSearching = (TextView) findViewById(R.id.wireless_searching);
        mViewSearchEmpty = findViewById(R.id.wireless_search_empty);
        mTextViewResearch = (TextView) findViewById(R.id.wireless_research_btn);
        // The research button below the empty-result view reruns the Wi-Fi scan.
        mTextViewResearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWifiList();
            }
        });
    }
    
    private void initTitle() {
        View left = findViewById(R.id.title_left);
        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exit();       
            }
        });

        ImageView right = (ImageView) findViewById(R.id.title_right);
        right.setImageResource(R.drawable.title_refresh_normal);
        // Refreshes the device access point list; changeTab shows this button only on the wireless
        // tab.
        right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getWifiList();
            }
        });

        TextView center = (TextView) findViewById(R.id.title_center);
        center.setText(R.string.common_title_add_formtted);
    }
    
    /**
     * Each search runs for TIMEOUT (5000 ms) and then calls stopSearch. Any pending stop from an
     * earlier search is removed first, so only one is ever queued.
     */
    private void startSearch() {
        // The grid is hidden and the button replaced by a spinner until SEARCH_FINISH restores
        // them.
        mSearchResult.setText(mRes.getString(R.string.caa_scanning));
        mGridView.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        mSearchBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        ++mSearchId;
        // This activity is passed as the listener, so each answering device arrives in
        // onFindDevice.
        searchDevice.startSearchLanDevice(mHandler, this, TIMEOUT);
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        mRunnable = new Runnable() {
            public void run() {
                stopSearch();
            }
        };
        mHandler.postDelayed(mRunnable, TIMEOUT);
    }
    
    /**
     * Called by the delayed runnable and by clear. When devices were found, a short thread turns
     * them into a serial list and then posts SEARCH_FINISH, which keeps only devices in that list.
     * With nothing found, SEARCH_FINISH is posted at once and the handler empties the list.
     */
    private void stopSearch() {
        AVNetSDK.AV_StopSearchLanDevice();
        if (mDeviceList != null && !mDeviceList.isEmpty()) {
            new Thread() {
                public void run() {
                    List<String> deviceList = new ArrayList<String>();
                    for (LanDevice device : mDeviceList) {
                        deviceList.add(device.serialNo);
                    }
                    mDeviceCodeList = deviceList;
                    mHandler.sendEmptyMessage(SEARCH_FINISH);
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(SEARCH_FINISH);
        }
    }
    
    /**
     * position is -1 for a typed or scanned serial and the grid index for a LAN hit; this selects
     * ADD_BY_SERIAL or ADD_BY_WLAN. A tap while the previous worker is alive is dropped. Otherwise
     * the finished worker is joined and a new one asks the web service to bind the serial to the
     * session, where 1 means success. Nothing is sent unless the progress dialog opens.
     */
    private void addCamera(final String serial, final int position) {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        cancelThread();
        if (mDialogHelper.showProgressDialog(this, false)) {
            mThread = new Thread() {
                public void run() {
                    int ret = WebServiceHelper.getInstance().addDevice(UserInfoHelper.getInstance().mSession, serial);
                    Message msg = mHandler.obtainMessage();
                    if (position != -1) {
                        msg.what = ADD_BY_WLAN;
                    } else {
                        msg.what = ADD_BY_SERIAL;
                        msg.arg2 = position;
                    }
                    msg.arg1 = ret;
                    msg.obj = serial;
                    mHandler.sendMessage(msg);
                    // The worker closes the progress dialog itself, and on code 1 shows the
                    // success toast, before the handler reacts to the message.
                    mDialogHelper.dismissProgressDialog();
                    if (ret == 1) {
                        DialogHelper.instance().showToast(CameraAddActivity.this, R.string.camera_add_success);
                    }
                }
            };
            mThread.start();
        }
    }
    
    /**
     * Hands the serial to WifiSettingDialogActivity. An OK result clears the serial field in
     * onActivityResult.
     */
    private void openScanningDialog(String result) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), WifiSettingDialogActivity.class);
        i.putExtra("deviceCode", result);
        startActivityForResult(i, OPENDIALOG);
    }
    
    /**
     * Waits on the calling thread until the previous worker ends, and only then forgets it; an
     * interrupt leaves mThread set. A caller on the main thread waits as long as that worker runs,
     * for example a Wi-Fi scan that can poll for up to 20 s plus 60 s.
     */
    private void cancelThread() {
        if (mThread != null) {
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void clear() {
        // stopSearch runs first because the SEARCH_FINISH it posts directly is then removed by
        // clearHandler, so no search result reaches the UI after exit.
        stopSearch();
        cancelThread();
        clearHandler();
        if (multicastLock != null) {
            multicastLock.release();
            // Nulled after release so a second clear, as happens in onDestroy after exit, does not
            // release the lock again.
            multicastLock = null;
        }
        DialogHelper.instance().dismissProgressDialog();
    }
    
    /**
     * Drops the search stop runnable, every message code this activity sends to mHandler, and the
     * mRunnableForAP callback, so nothing queued runs while the activity finishes. Any new handler
     * message code needs removing here as well.
     */
    private void clearHandler() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        mHandler.removeMessages(DOWNLOAD_FINISH);
        mHandler.removeMessages(SEARCH_FINISH);
        mHandler.removeMessages(ADD_BY_SERIAL);
        mHandler.removeMessages(ADD_BY_WLAN);
        mHandler.removeMessages(MSG_CONNECT_SOFTAP_OK);
        mHandler.removeMessages(MSG_CONNECT_SOFTAP_FAIL);
        mHandler.removeMessages(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
        mHandler.removeMessages(MSG_CONNECT_ORIGINAL_WIFI_OK);
        mHandler.removeMessages(MSG_START_WIFI_SETTING);
        mHandler.removeMessages(MSG_CHECK_WIFI_OK);
        mHandler.removeMessages(MSG_CHECK_WIFI_FAIL);
        mHandler.removeMessages(MSG_SEARCH_DEVICE_FIND_DEVICE);
        mHandler.removeMessages(MSG_SEARCH_DEVICE_TIMEOUT);
        mHandler.removeMessages(MSG_SET_WIFI_OK);
        mHandler.removeMessages(MSG_SET_WIFI_FAIL);
        if (mRunnableForAP != null) {
            mHandler.removeCallbacks(mRunnableForAP);
            mRunnableForAP = null;
        }
    }
    
     /**
      * Shared by the back key, the title back button and the result dialog's cancel button;
      * cleanup always runs before finish.
      */
     private void exit(){
        mGridView.setVisibility(View.GONE);
        clear();
        finish();
     }
    
    /**
     * Runs on the main thread and is where both the UI and the Wi-Fi setup steps advance. Setup
     * milestones only ever raise mCurrentWifiSetProgress, on a scale of 240: password check 60,
     * device access point 120, device found 140, Wi-Fi set 180. Between milestones the progress
     * timer adds one tick every 500 ms. For example, if the timer has already reached 130 when
     * MSG_CONNECT_SOFTAP_OK arrives, the value stays at 130.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {                    
                case SEARCH_FINISH:
                    // Keeps only devices whose serial is in the snapshot built by stopSearch.
                    // Found devices A and B with snapshot [A, B] are both kept, while a missing or
                    // empty snapshot clears the list.
                    if (mDeviceCodeList != null && !mDeviceCodeList.isEmpty()) {
                        ListIterator<LanDevice> it = mDeviceList.listIterator();
                        while (it.hasNext()) {
                            LanDevice lan = it.next();
                            String code = lan.serialNo;
                            if (!mDeviceCodeList.contains(code)) {
                                it.remove();
                            }
                        }
                    } else {
                        mDeviceList.clear();
                    }
                    int size = mDeviceList.size();
                    if (size >= 0) {
                        mGridView.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mSearchBtn.setVisibility(View.VISIBLE);
                    mSearchIcon.setVisibility(View.VISIBLE);
                    // The number of devices left after pruning is shown as text on the search
                    // icon.
                    mSearchIcon.setText("" + size);
                    mSearchResult.setText(R.string.camera_add_searched);
                    break;
                case DOWNLOAD_FINISH:
                    if (!isFinishing()) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case ADD_BY_SERIAL:
                    int ret = msg.arg1;
                    String serial = (String) msg.obj;
                    // Code 1 is success, as in addCamera. The broadcast lets other screens reload,
                    // and the settings screen opens only for a cached device that has Wi-Fi and
                    // reports isOnline == 1. Any other code becomes a toast with the text
                    // MsgHelper maps it to.
                    if (ret == 1) {
                     // 通知刷新设备列表
                        sendBroadcast();
                        DeviceInfo device = UserInfoHelper.getInstance().getDevice(serial);
                        if (device != null && device.hasWifi) {
                            if (device.isOnline == 1) {
                                openScanningDialog(serial);
                            }
                        }
                        mSerialNum.setText("");
                    } else {
                        mDialogHelper.showToast(CameraAddActivity.this, MsgHelper.instance().getServiceMsg(ret));
                    }
                    if (!isFinishing()) {
                        // Refreshing the grid lets the added device's button switch to the
                        // disabled added label.
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case ADD_BY_WLAN:
                    int wlanRet = msg.arg1;
                    String wlanSerial = (String) msg.obj;
                    if (wlanRet == 1) {
                        if (!isFinishing()) {
                            if (!isFinishing()) {
                                mAdapter.notifyDataSetChanged();
                            }
                            sendBroadcast();
                        }
                        DeviceInfo device = UserInfoHelper.getInstance().getDevice(wlanSerial);
                        // A device added from the LAN grid opens the settings screen whenever it
                        // has Wi-Fi, with no online check.
                        if (device != null && device.hasWifi) {
                            openScanningDialog(wlanSerial);
                        }
                    } else {
                        mDialogHelper.showToast(CameraAddActivity.this, MsgHelper.instance().getServiceMsg(wlanRet));
                    }
                    break;
                // Arrives 2 s after the phone joined the device access point, because
                // connectWifiBlocking delays it. The LAN search for the device starts next.
                case MSG_CONNECT_SOFTAP_OK:
                    Log.e("CameraAddActivity", "WIFI配置:第二步连接设备完成");
                    synchronized (mCurrentWifiSetProgressLocker) {
                        if (mCurrentWifiSetProgress < 120) {
                            mCurrentWifiSetProgress = 120;
                        }
                    }
                    setWifiByStep(STEP_SEARCH_DEVICE);
                    break;
                case MSG_CONNECT_SOFTAP_FAIL:
                    // Every failed step leads straight to rejoining the original network. The step
                    // has already added its error text, so the result dialog later reports
                    // failure.
                    setWifiByStep(STEP_RECONNECT_ORIGINAL_AP);
                    break;
                case MSG_CONNECT_ORIGINAL_WIFI_FAIL:
                    Log.e("CameraAddActivity", "WIFI配置:第五步复联初始wifi失败");
                    // connectWifiBlocking adds one error before sending this message. A count of
                    // exactly one therefore means every earlier step succeeded and only the rejoin
                    // failed, so the bar is filled and the result dialog shows the
                    // success-but-reconnect text.
                    if (mWifiSetErrorInfoContainer.size() == 1) {
                        synchronized (mCurrentWifiSetProgressLocker) {
                            mCurrentWifiSetProgress = MAX_PROGRESS_WIFI_SET;
                        }
                        mSetWifiSuccessButReconnectAPFail = true;
                    }
                    mDlgMaker.dismissDlg(DlgType.TYPE_SET_WIFI_PROGRESS);
                    mDlgMaker.showDlg(DlgType.TYPE_SET_WIFI_RESULT);
                    break;
                case MSG_CONNECT_ORIGINAL_WIFI_OK:
                    Log.e("CameraAddActivity", "WIFI配置:第五步复联初始wifi完成");
                    // No errors means full success, so the bar is filled before the progress
                    // dialog is swapped for the result dialog.
                    if (mWifiSetErrorInfoContainer.size() == 0) {
                        synchronized (mCurrentWifiSetProgressLocker) {
                            mCurrentWifiSetProgress = MAX_PROGRESS_WIFI_SET;
                        }
                    }
                    mDlgMaker.dismissDlg(DlgType.TYPE_SET_WIFI_PROGRESS);
                    mDlgMaker.showDlg(DlgType.TYPE_SET_WIFI_RESULT);
                    break;
                case MSG_START_WIFI_SETTING:
                    // Posted by the password dialog or the manual config dialog. The error list,
                    // progress and reconnect flag from any earlier run are reset before progress
                    // shows. The serial is the soft-AP SSID after its last underscore, so an SSID
                    // ending in _ABC123 gives ABC123.
                    Log.e("CameraAddActivity", mCurrentDHWifiSettingInfo.toString());
                    mWifiSetErrorInfoContainer.clear();
                    mCurrentWifiSetProgress = 0;
                    mSetWifiSuccessButReconnectAPFail = false;
                    mDlgMaker.showDlg(DlgType.TYPE_SET_WIFI_PROGRESS);
                    int index = mCurrentDHWifiSettingInfo.ssid.lastIndexOf("_") + 1;
                    final String processSerial = mCurrentDHWifiSettingInfo.ssid.substring(index);
                    // The account check runs on a worker. A device already bound elsewhere skips
                    // every step and goes straight to the result dialog with that error; any other
                    // code starts STEP_CHECK_WIFI from the worker.
                    new Thread() {
                        public void run() {
                            // 1016: 设备已被他人添加
                            if (WebServiceHelper.getInstance().checkDeviceAddOrNot(UserInfoHelper.getInstance().mSession, processSerial) == 1016) {
                                mWifiSetErrorInfoContainer.add(mRes.getString(R.string.softap_dialog_device_is_added_by_others));
                                mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_OK);
                            } else {
                                setWifiByStep(STEP_CHECK_WIFI);
                            }
                        }
                    }.start();
                    break;
                case MSG_CHECK_WIFI_OK:
                    Log.e("CameraAddActivity", "WIFI配置:第一步验证密码完成");
                    synchronized (mCurrentWifiSetProgressLocker) {
                        if (mCurrentWifiSetProgress < 60) {
                            mCurrentWifiSetProgress = 60;
                        }
                    }
                    setWifiByStep(STEP_CONNECT_SOFTAP);
                    break;
                case MSG_CHECK_WIFI_FAIL:
                    setWifiByStep(STEP_RECONNECT_ORIGINAL_AP);
                    break;
                case MSG_SEARCH_DEVICE_FIND_DEVICE:
                    Log.e("CameraAddActivity", "WIFI配置:第三步搜索设备完成");
                    synchronized (mCurrentWifiSetProgressLocker) {
                        if (mCurrentWifiSetProgress < 140) {
                            mCurrentWifiSetProgress = 140;
                        }
                    }
                    setWifiByStep(STEP_SET_WIFI);
                    break;
                // Acts only while the provisioning search is still waiting. Once onFindDevice has
                // matched the device it clears mSearchDeviceFromAP, so a later timeout is ignored.
                // A real timeout adds 10 to the bar and the search-failed text before rejoining.
                case MSG_SEARCH_DEVICE_TIMEOUT:
                    if (mSearchDeviceFromAP) {
                        synchronized (mCurrentWifiSetProgressLocker) {
                            mCurrentWifiSetProgress = mCurrentWifiSetProgress + 10;
                        }
                        mWifiSetErrorInfoContainer.add(mRes.getString(R.string.softap_search_device_fail));
                        mSearchDeviceFromAP = false;
                        setWifiByStep(STEP_RECONNECT_ORIGINAL_AP);
                    }
                    break;
                case MSG_SET_WIFI_OK:
                    Log.e("CameraAddActivity", "WIFI配置:第四步wifi配置完成");
                    synchronized (mCurrentWifiSetProgressLocker) {
                        if (mCurrentWifiSetProgress < 180) {
                            mCurrentWifiSetProgress = 180;
                        }
                    }
                    // Records the device in SoftAPService's list together with its soft-AP SSID
                    // and the time it was configured, with the state starting at 0.
                    VirtualInfo vinfo = new VirtualInfo();
                    vinfo.vName = mCurrentDHWifiSettingInfo.nameSetByUser;
                    vinfo.vSNo = mLanDevice.serialNo;
                    vinfo.vSsid = mCurrentDHWifiSettingInfo.ssid;
                    vinfo.vIsTimeOut = false;
                    vinfo.vAddedTimeMs = System.currentTimeMillis();
                    vinfo.vState = 0;
                    SoftAPService.addToViList(vinfo);
                    // Makes the device appear in the cached account list straight away. A new
                    // serial gets a placeholder entry with one channel and the in-init model text;
                    // an existing one is renamed, given that model text and marked offline.
                    if (!isDeviceExistInLocalList(vinfo.vSNo)) {
                        DeviceInfo device = new DeviceInfo();
                        device.deviceCode = vinfo.vSNo;
                        device.serialNum = vinfo.vSNo;
                        device.name = vinfo.vName;
                        device.deviceCaps = "";
                        device.DeviceIp = "";
                        device.DMSId = "";
                        device.DMSIp = "";
                        device.model = mRes.getString(R.string.softap_in_init);
                        device.updateUrl = "";
                        device.version = "";
                        device.channelList = new ChannelInfo[1];
                        device.channelList[0] = new ChannelInfo();
                        device.channelList[0].channelSn = vinfo.vSNo;
                        device.channelList[0].name = vinfo.vName;
                        device.channelList[0].deviceCode = vinfo.vSNo;
                        device.channelList[0].picPath = "";
                        UserInfoHelper.getInstance().addDevice(vinfo.vSNo, device);
                    } else {
                        DeviceInfo device = UserInfoHelper.getInstance().getDevice(vinfo.vSNo);
                        if (device != null) {
                            device.name = vinfo.vName;
                            device.model = mRes.getString(R.string.softap_in_init);
                            // Assumes the cached device has at least one channel.
                            device.channelList[0].name = vinfo.vName;
                            device.channelList[0].isOnline = 0;
                        }
                    }
                    // Other screens reload the device list before the phone rejoins its original
                    // network.
                    sendBroadcast();
                    setWifiByStep(STEP_RECONNECT_ORIGINAL_AP);
                    break;
                case MSG_SET_WIFI_FAIL:
                    setWifiByStep(STEP_RECONNECT_ORIGINAL_AP);
                    break;
            }
        }
    };
    
    @Override
    public void onFindDevice(int id, final LanDevice lanDevice) {
        Log.d("aa", "find : " + id + " IP: " + lanDevice.IPV4.IPAddress);
        if (mCurrentTab == TabType.TAB_WIRELESS && !searchDevice.isFound() && mSearchDeviceFromAP) {
            int index = mCurrentDHWifiSettingInfo.ssid.lastIndexOf("_") + 1;
            final String serial = mCurrentDHWifiSettingInfo.ssid.substring(index);
            Log.d("inxe", "lanDevice.serialNo = " + lanDevice.serialNo);
            Log.d("inxe", "serial = " + serial);
            if (serial.equals(lanDevice.serialNo)) {
                Log.d("CameraAddActivity", "AP Search DeviceFind IP = " + lanDevice.IPV4.IPAddress);
                searchDevice.setFound(true);
                mLanDevice = lanDevice;
                mHandler.sendEmptyMessage(MSG_SEARCH_DEVICE_FIND_DEVICE);
                mSearchDeviceFromAP = false;
                AVNetSDK.AV_StopSearchLanDevice();
            }
        }
        
        // The list and adapter change is posted with runOnUiThread because mDeviceList backs the
        // grid adapter. The duplicate check by serial stops a device that answers twice from
        // appearing twice.
        runOnUiThread(new Runnable() {
            public void run() {
                boolean exists = false;
                for (LanDevice device : mDeviceList) {
                    if (device.serialNo.equals(lanDevice.serialNo)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    lanDevice.centralizationManager = false;
                    Map<String, DeviceInfo> deviceMap = UserInfoHelper.getInstance().getDeviceList();
                    String serial = lanDevice.serialNo;
                    if (deviceMap != null && deviceMap.containsKey(serial)) {
                        // Flags a hit whose serial is already in the account's cached device list.
                        lanDevice.centralizationManager = true;
                    }
                    mDeviceList.add(lanDevice);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSearchFinish(int id) {
        Log.d("aa", "stop : " + id);
    }
    
    /**
     * Grid of LAN search hits taken from mDeviceList. Each cell shows the serial and a snapshot
     * loaded by ImageLoader. It also shows either a disabled added label, for serials already in
     * the account, or an add button that calls addCamera with the cell position.
     */
    private class SearchAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        
        public SearchAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            return mDeviceList != null ? mDeviceList.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.grid_search_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView)convertView.findViewById(R.id.search_item_text);
                holder.imageView = (ImageView)convertView.findViewById(R.id.search_item_icon);
                // The snapshot view is forced to the mWidth by mHeight cell size from initData;
                // layout params are created if the layout supplied none.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(mWidth, mHeight);
                } else {
                    params.width = mWidth;
                    params.height = mHeight;
                }
                holder.imageView.setLayoutParams(params);
                holder.btnView = (Button)convertView.findViewById(R.id.search_item_btn);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            
            final String name = mDeviceList.get(position).serialNo;
            holder.textView.setText(name);
            if (UserInfoHelper.getInstance().getDeviceList() != null && UserInfoHelper.getInstance().getDeviceList().containsKey(mDeviceList.get(position).serialNo)) {
                holder.btnView.setText(R.string.common_msg_isAdd);
                holder.btnView.setEnabled(false);
                holder.btnView.startAnimation(Utils.getEnableAlpha());
            }
            else {
                holder.btnView.setEnabled(true);
                holder.btnView.clearAnimation();
                holder.btnView.setText(R.string.common_title_add);
                holder.btnView.setBackgroundResource(R.drawable.btn_common_short);
                holder.btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A real grid position, not -1, makes addCamera report the result as
                        // ADD_BY_WLAN.
                        addCamera(name, position);   
                    }
                });
            }
            
            // The snapshot is fetched over HTTP straight from the device's IPv4 address, always
            // for channel 0.
            String ip = mDeviceList.get(position).IPV4.IPAddress;
            String url = getSnapShotPath(ip, 0);
            ImageLoader.getInstance().displayImage(url, holder.imageView, App.options);
            return convertView;
        }
        
        class ViewHolder{
            TextView textView;
            ImageView imageView;
            Button btnView;
        }
    }
    
    // 通知刷新设备列表
    private void sendBroadcast() {
        Intent intent = new Intent(App.ACTION_INTENT_DEVICE);
        sendBroadcast(intent);
    }
    
    /**
     * Builds the device's HTTP snapshot address from the IPv4 string and the channel number, which
     * is formatted as a decimal.
     */
    private String getSnapShotPath(String ip, int channelNum) {
        return String.format("http://%s/cgi-bin/snapshot.cgi?channel=%d", ip, channelNum);
    }
    
    /**
     * Starts the barcode scanner; its text comes back in onActivityResult under the result extra.
     */
    private void openScan() {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), CaptureActivity.class);
        startActivityForResult(i, OPENSCAN);
    }
    
    private enum TabType {
        TAB_UNKNOWN,
        TAB_WIRE,
        TAB_WIRELESS
    }
    
    /**
     * The model text is the part between the first and last underscore, e.g. "A_MODEL_SERIAL"
     * gives "MODEL". With fewer than two underscores there is no model text. Unlisted models fall
     * back to type 2.
     */
    private int getAPDeviceType(String ssid) {
        final int type1 = 1; // CE-C100
        final int type2 = 2;
        int type = type2;
        // For an SSID with one underscore, such as A_B, index_1 is 2 and index_2 is 1, so the
        // empty string is used. Only a return of 1 selects the other icon in WirelessGridAdapter.
        int index_1 = ssid.indexOf("_") + 1;
        int index_2 = ssid.lastIndexOf("_");
        String strTypeInfo = index_1 <= index_2 ? ssid.substring(index_1, index_2) : "";
        if (strTypeInfo.equals("CE-C100")) {
            type = type1;
        } else if (strTypeInfo.equals("IPC-KW12W")) {
            type = type2;
        } else {
            type = type2;
        }
        return type;
    }
    
    /**
     * Refills both scan lists on a worker thread. It first waits up to 40 x 500 ms = 20 s for
     * Wi-Fi to turn on. It then clears mIsWifiScanFinished under its lock before starting the
     * scan, so an earlier results broadcast cannot count, and polls up to 120 x 500 ms = 60 s for
     * WifiScanResultReceiver to set it. On a scan timeout the progress dialog closes but the
     * searching text stays.
     */
    private void getWifiList() {
        DialogHelper.instance().showProgressDialog(this, false);
        mViewSearchEmpty.setVisibility(View.GONE);
        mTextViewSearching.setVisibility(View.VISIBLE);
        cancelThread();
        mThread = new Thread() {
            public void run() {
                int tryTimes = 0;
                // 如果wifi未打开，尝试打开wifi
                if (mWifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    mWifiHelper.openWifi();
                    while (mWifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED && tryTimes < 40) {
                        SystemClock.sleep(500);
                        tryTimes++;
                    }
                }
                // 如果打开了，开始扫描
                if (mWifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    synchronized (mWifiScanFinishedLocker) {
                        mIsWifiScanFinished = false;
                    }
                    mWifiHelper.startScan();
                    tryTimes = 0;
                    while (!mIsWifiScanFinished && tryTimes < 120) {
                        SystemClock.sleep(500);
                        tryTimes++;
                    }
                    
                    if (!mIsWifiScanFinished) {
                        DialogHelper.instance().dismissProgressDialog();
                        Log.e("CameraAddActivity", "wifi扫描超时");
                        return;
                    }
                    
                    final List<ScanResult> list = mWifiHelper.getWifiList();
                    DialogHelper.instance().dismissProgressDialog();                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // SSIDs SoftAPService is already handling are skipped. The rest are
                            // split by whether the SSID contains DH_DEVICE_SUFFIX: device access
                            // points go to the grid, and every other network goes to the list for
                            // the choose-network dialog.
                            if (list != null) {
                                mWifiResultList.clear();
                                mWifiResultWithNonDHList.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    ScanResult result = list.get(i);
                                    if (SoftAPService.isSSIDUnderHandle(result.SSID)) {
                                        continue;
                                    }
                                    if (result.SSID.indexOf(DH_DEVICE_SUFFIX) == -1) {
                                        mWifiResultWithNonDHList.add(result);
                                    }
                                    else {
                                        mWifiResultList.add(result);
                                    }
                                }
                                mWifiInfo = mWifiHelper.getCurrentWifiInfo();
                                mGridAdapter.notifyDataSetChanged();
                            }
                            // An empty device list shows the empty view with its research button
                            // instead of the grid.
                            if (!mWifiResultList.isEmpty()) {
                                mViewSearchEmpty.setVisibility(View.GONE);
                                mTextViewSearching.setVisibility(View.GONE);
                            }
                            else {
                                mViewSearchEmpty.setVisibility(View.VISIBLE);
                                mTextViewSearching.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else {
                    DialogHelper.instance().dismissProgressDialog();
                    Log.e("CameraAddActivity", "wifi打开失败!");
                }
            }
        };
        mThread.start();
    }
    
    @SuppressLint("DefaultLocale") 
    private WifiCipherType getWifiCipherType(String capabilities) {
        capabilities = capabilities.toUpperCase(Locale.US);
        WifiCipherType type = WifiCipherType.WIFICIPHER_NOPASS;
        if (capabilities.indexOf("WEP") != -1) {
            type = WifiCipherType.WIFICIPHER_WEP;
        }
        else if (capabilities.indexOf("WPA") != -1) {
            type = WifiCipherType.WIFICIPHER_WPA;
        }
        return type;
    }
    
    @SuppressLint("DefaultLocale") 
    private String getWifiEncryption(String capabilities) {
        capabilities = capabilities.toUpperCase(Locale.US);
        String Encryption = "Off";
        if (capabilities.indexOf("WEP") != -1) {
            Encryption = "WEP_Open";
        }
        else if (capabilities.indexOf("WPA2-PSK-CCMP") != -1) {
            Encryption = "WPA2-PSK-AES";
        }
        else if (capabilities.indexOf("WPA-PSK-CCMP") != -1) {
            Encryption = "WPA-PSK-CCMP";
        }
        else if (capabilities.indexOf("WPA2-PSK-TKIP") != -1) {
            Encryption = "WPA2-PSK-TKIP";
        }
        else if (capabilities.indexOf("WPA2-TKIP") != -1) {
            Encryption = "WPA2-TKIP";
        }
        else if (capabilities.indexOf("WPA-PSK-TKIP") != -1) {
            Encryption = "WPA-PSK-TKIP";
        }
        else if (capabilities.indexOf("WPA2-PSK-AES") != -1) {
            Encryption = "WPA2-PSK-AES";
        }
        return Encryption;
    }
    
    /**
     * Tags a connection with the setup step it belongs to, so connectWifiBlocking sends that
     * step's OK or FAIL message.
     */
    private enum WifiConnectType {
        TYPE_UNKNOWN,
        TYPE_CONNECT_SOFTAP,
        TYPE_CONNECT_ORIGNALAP,
        TYPE_CHECK_WIFI,
    }
    
    /**
     * State shared between connectWifiBlocking and NetworkConnectChangedReceiver: which SSID is being
     * joined, for which step, and whether the wait is still on.
     */
    private class WifiOptMachine {
        public boolean isConnecting;
        public String dstSSID;
        public WifiConnectType type;
    }
    
    /**
     * Resets the shared state, then runs connectWifiBlocking on a new thread so the caller returns
     * at once. The outcome arrives later as the handler message chosen by connectType.
     */
    private void connectWifi(final String SSID, final String Password, final WifiCipherType Type, final WifiConnectType connectType, final boolean isCheck, final WifiConfiguration offerConfig) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWifiOptMachineLocker) {
                    mWifiOptMachine.isConnecting = false;
                    mWifiOptMachine.dstSSID = null;
                    mWifiOptMachine.type = WifiConnectType.TYPE_UNKNOWN;
                }
                connectWifiBlocking(SSID, Password, Type, connectType, isCheck, offerConfig, 0);
            }
        }).start();
    }
    
    /**
     * Joins SSID and waits for NetworkConnectChangedReceiver to clear isConnecting. A given
     * offerConfig is enabled as is. Otherwise a saved configuration is reused, unless isCheck is
     * set or none exists, in which case one is built from Password and Type and added. Each
     * attempt waits up to 20 x 500 ms = 10 s and is repeated while connectCounts is below 5, so
     * there are at most six attempts.
     */
    private void connectWifiBlocking(final String SSID, final String Password, WifiCipherType Type, final WifiConnectType connectType, final boolean isCheck, final WifiConfiguration offerConfig, final int connectCounts) {
        int netID = -1;
        int tryTimes = 0;
        // 如果wifi未打开，尝试打开wifi
        if (mWifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            mWifiHelper.openWifi();
            while (mWifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED && tryTimes < 40) {
                SystemClock.sleep(500);
                tryTimes++;
            }
        }
        if (mWifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            // The target is set before the network is enabled, so a connected broadcast arriving
            // immediately already finds dstSSID to match.
            synchronized (mWifiOptMachineLocker) {
                mWifiOptMachine.isConnecting = true;
                mWifiOptMachine.dstSSID = SSID;
                mWifiOptMachine.type = connectType;
            }
            WifiConfiguration config = null;
            boolean isSuccess = false;
            if (offerConfig != null) {
                isSuccess = mWifiHelper.enableWifiByConfig(offerConfig);
            }
            else {
                config = mWifiHelper.getWifiConfiguration(SSID);
                if (config == null || isCheck) {
                    // When rejoining, Type comes from getCipherTypeDueSSID, which returns null if
                    // the original network was missing from the last scan. The step then fails
                    // with the type-null text.
                    if (Type == null) {
                        Log.e("CameraAddActivity", "wifi连接失败原因: Type == null");
                        this.mWifiSetErrorInfoContainer.add("Wifi：" + mWifiOptMachine.dstSSID + mRes.getString(R.string.softap_get_type_null));
                        if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                            mHandler.sendEmptyMessage(MSG_CONNECT_SOFTAP_FAIL);
                        }
                        else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                            mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
                        }
                        else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                            mHandler.sendEmptyMessage(MSG_CHECK_WIFI_FAIL);
                        }
                        synchronized (mWifiOptMachineLocker) {
                            mWifiOptMachine.isConnecting = false;
                            mWifiOptMachine.dstSSID = null;
                            mWifiOptMachine.type = WifiConnectType.TYPE_UNKNOWN;
                        }
                        return;
                    }
                    config = mWifiHelper.CreateWifiConfig(SSID, Password, Type);
                    if (config == null) {
                        Log.e("CameraAddActivity", "wifi连接失败原因: config == null");
                        this.mWifiSetErrorInfoContainer.add("Wifi：" + mWifiOptMachine.dstSSID + mRes.getString(R.string.softap_get_config_null));
                        if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                            mHandler.sendEmptyMessage(MSG_CONNECT_SOFTAP_FAIL);
                        }
                        else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                            mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
                        }
                        else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                            mHandler.sendEmptyMessage(MSG_CHECK_WIFI_FAIL);
                        }
                        synchronized (mWifiOptMachineLocker) {
                            mWifiOptMachine.isConnecting = false;
                            mWifiOptMachine.dstSSID = null;
                            mWifiOptMachine.type = WifiConnectType.TYPE_UNKNOWN;
                        }
                        return;
                    }
                    isSuccess = mWifiHelper.addNewWifi(config);
                    if (isCheck) {
                        // netID stays -1 unless isCheck is set, so only a password check removes
                        // its temporary network at the end and leaves no saved entry behind.
                        netID = mWifiHelper.mNewId;
                    }
                }
                else {
                    isSuccess = mWifiHelper.enableWifiByConfig(config);
                }
            }
            if (isSuccess) {
                tryTimes = 0;
                while (mWifiOptMachine.isConnecting && tryTimes < 20) {
                    SystemClock.sleep(500);
                    tryTimes++;
                }
                // Still connecting after 10 s. The call retries itself with connectCounts + 1 and
                // shows the attempt number as a toast on the UI thread; at 5 the attempt is final
                // and the step fails.
                if (mWifiOptMachine.isConnecting) {
                    if (connectCounts < 5) {
                        runOnUiThread(new Runnable() {                          
                            @Override
                            public void run() {
                                Toast.makeText(CameraAddActivity.this, "wifi连接次数： " + connectCounts, Toast.LENGTH_SHORT).show();  
                            }
                        });
                        
                        connectWifiBlocking(SSID, Password, Type, connectType, isCheck, offerConfig, (connectCounts + 1));
                        return;
                    }
                    Log.e("CameraAddActivity", "wifi连接失败原因: 30秒超时");
                    this.mWifiSetErrorInfoContainer.add("Wifi：" + mWifiOptMachine.dstSSID + mRes.getString(R.string.softap_wifi_connect_timeout));
                    if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                        mHandler.sendEmptyMessage(MSG_CONNECT_SOFTAP_FAIL);
                    }
                    else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                        mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
                    }
                    else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                        mHandler.sendEmptyMessage(MSG_CHECK_WIFI_FAIL);
                    }
                }
                else {
                    Log.e("CameraAddActivity", "wifi连接成功");
                    if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                        // The device access point result is delayed by 2 s, so the LAN search
                        // starts 2 s after the link is reported up.
                        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_SOFTAP_OK, 2000);
                    }
                    else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                        mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_OK);
                    }
                    else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                        mHandler.sendEmptyMessage(MSG_CHECK_WIFI_OK);
                    }
                }
            }
            else {
                // Enabling or adding the network failed outright; this is reported with the
                // password-error text.
                Log.e("CameraAddActivity", "wifi连接失败原因: enable netid失败");
                this.mWifiSetErrorInfoContainer.add("Wifi：" + mWifiOptMachine.dstSSID + mRes.getString(R.string.softap_pwd_error));
                if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                    mHandler.sendEmptyMessage(MSG_CONNECT_SOFTAP_FAIL);
                }
                else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                    mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
                }
                else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                    mHandler.sendEmptyMessage(MSG_CHECK_WIFI_FAIL);
                }
            }
            if (isCheck && netID != -1) {
                mWifiHelper.removeConfigByNetID(netID);
            }
        }
        else {
            // Wi-Fi stayed off after the 20 s wait. The message sent depends on the type held in
            // mWifiOptMachine at this point.
            Log.e("CameraAddActivity", "wifi打开失败!");
            this.mWifiSetErrorInfoContainer.add(mRes.getString(R.string.softap_open_wifi_fail));
            if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_SOFTAP) {
                mHandler.sendEmptyMessage(MSG_CONNECT_SOFTAP_FAIL);
            }
            else if (mWifiOptMachine.type == WifiConnectType.TYPE_CONNECT_ORIGNALAP) {
                mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_FAIL);
            }
            else if (mWifiOptMachine.type == WifiConnectType.TYPE_CHECK_WIFI) {
                mHandler.sendEmptyMessage(MSG_CHECK_WIFI_FAIL);
            }
        }
    }
    
    /**
     * Looks up a network's cipher in the last scan's non-device list, matching the SSID bare or
     * quoted as WifiInfo may report it. Returns null when the network is absent;
     * connectWifiBlocking treats that as a failure if it has to build a new configuration.
     */
    private WifiCipherType getCipherTypeDueSSID(String SSID) {
        Iterator<ScanResult> it = mWifiResultWithNonDHList.iterator();
        WifiCipherType type = null;
        while (it.hasNext()) {
            ScanResult sr = it.next();
            if (sr.SSID.equals(SSID) || SSID.equals("\"" + sr.SSID + "\"")) {
                type = getWifiCipherType(sr.capabilities);
                break;
            }
        }
        return type;
    }
    
    /**
     * Rows of the choose-network dialog, one per non-device network. The lock icon follows
     * getWifiCipherType, and the phone's current network is drawn orange if it was on Wi-Fi at
     * launch. The signal icon uses the absolute RSSI in dBm: below 50 strong, below 80 good,
     * otherwise weak, so -65 dBm gives 65 and the good icon.
     */
    private class WifiListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        
        public WifiListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return mWifiResultWithNonDHList != null ? mWifiResultWithNonDHList.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.ap_list_item, null);
                holder = new ViewHolder();
                holder.ssid = (TextView)convertView.findViewById(R.id.ssid);
                holder.signalQuality = (ImageView)convertView.findViewById(R.id.ap_signal_quality);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            ScanResult sr = mWifiResultWithNonDHList.get(position);
            String name = sr.SSID;
            WifiCipherType type = getWifiCipherType(sr.capabilities);
            boolean isLocked = true;
            if (type == WifiCipherType.WIFICIPHER_NOPASS) {
                isLocked = false;
            }
            holder.ssid.setText(name);
            holder.ssid.setTextColor(Color.BLACK);
            if (mIsWifiConnection) {
                if (sr.SSID.equals(mWifiHelper.getCurrentWifiInfo().getSSID()) || mWifiHelper.getCurrentWifiInfo().getSSID().equals("\"" + sr.SSID + "\"")) {
                    holder.ssid.setTextColor(0xFFE76C12);
                }
                else {
                    holder.ssid.setTextColor(Color.BLACK);
                }
            }
            int level = Math.abs(sr.level);
            int res = R.drawable.wifi_week_locked;
            if (level < 50) {
                if (isLocked) {
                    res = R.drawable.wifi_great_locked;
                }
                else {
                    res = R.drawable.wifi_great_open;
                }
            }
            else if (level < 80) {
                if (isLocked) {
                    res = R.drawable.wifi_good_locked;
                }
                else {
                    res = R.drawable.wifi_good_open;
                }
            }
            else {
                if (isLocked) {
                    res = R.drawable.wifi_week_locked;
                }
                else {
                    res = R.drawable.wifi_weak_open;
                }
            }
            holder.signalQuality.setImageResource(res);
            return convertView;
        }
        class ViewHolder{
            TextView ssid;
            ImageView signalQuality;
        }
    }
    
    /**
     * Acts only on CONNECTIVITY_ACTION. That broadcast is sticky, so the first delivery after
     * registration reports the state at launch. A connected Wi-Fi then sets mIsWifiConnection and
     * captures the original network, and any first event clears mIsFirstTimeOpenThisActivity.
     * Later connected events end connectWifiBlocking's wait when the SSID matches.
     */
    class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        Log.e("CONNECTIVITY_ACTION","info.getTypeName()" + info.getTypeName());
                        Log.e("CONNECTIVITY_ACTION","getSubtypeName()" + info.getSubtypeName());
                        Log.e("CONNECTIVITY_ACTION","getState()" + info.getState());
                        Log.e("CONNECTIVITY_ACTION","getDetailedState()" + info.getDetailedState().name());
                        Log.e("CONNECTIVITY_ACTION","getDetailedState()" + info.getExtraInfo());
                        Log.e("CONNECTIVITY_ACTION","getType()" + info.getType());
                        Log.e("CONNECTIVITY_ACTION", "ssid = " + mWifiHelper.getCurrentWifiInfo().getSSID());
                        Log.e("CONNECTIVITY_ACTION", "========================");
                        
                        String typeName = info.getTypeName();
                        String extraInfo = info.getExtraInfo();
                        String ssid = mWifiHelper.getCurrentWifiInfo().getSSID();
                        if (typeName.equalsIgnoreCase("WIFI") && info.getState() == NetworkInfo.State.CONNECTED && 
                                info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                            // extraInfo and the SSID from WifiInfo may each be quoted or bare, so
                            // all three pairings are accepted; a null extraInfo counts as a match.
                            if (extraInfo == null || ssid.equals(extraInfo) || ssid.equals("\"" + extraInfo + "\"") || extraInfo.equals("\"" + ssid + "\"")) {
                                mWifiInfo = mWifiHelper.getCurrentWifiInfo();
                                if (mIsFirstTimeOpenThisActivity) {
                                    mIsWifiConnection = true;
                                    mOriginalWifiInfo = mWifiHelper.getCurrentWifiInfo();
                                    // Saved so STEP_RECONNECT_ORIGINAL_AP can re-enable the
                                    // original network from its stored configuration.
                                    mOriginalWifiConfig = mWifiHelper.getWifiConfiguration(mOriginalWifiInfo.getSSID());
                                    
                                    synchronized (mWifiOptMachineLocker) {
                                        mWifiOptMachine.isConnecting = false;
                                        mWifiOptMachine.dstSSID = null;
                                        mWifiOptMachine.type = WifiConnectType.TYPE_UNKNOWN;
                                    }
                                    
                                    mIsFirstTimeOpenThisActivity = false;
                                }
                                else {
                                    String newSSID = null;
                                    if (mWifiInfo != null) {
                                        newSSID = mWifiInfo.getSSID();
                                    }
                                    // Clears isConnecting only when the connected SSID, bare or
                                    // quoted, is the one connectWifiBlocking is waiting for. Any other
                                    // network leaves the wait running until it times out.
                                    if (mWifiOptMachine.type != WifiConnectType.TYPE_UNKNOWN && mWifiOptMachine.dstSSID != null) {
                                        if (newSSID != null && (newSSID.equals(mWifiOptMachine.dstSSID) || newSSID.equals("\"" + mWifiOptMachine.dstSSID + "\""))) {
                                            synchronized (mWifiOptMachineLocker) {
                                                mWifiOptMachine.isConnecting = false;
                                            }
                                        }
                                        else {
                                            Log.e("CameraAddActivity", "小概率:连接到了非wifi操作机请求的目的连接");
                                        }
                                    }
                                    else {
                                        if (newSSID != null) {
                                            newSSID.indexOf(DH_DEVICE_SUFFIX);
                                        }
                                    }
                                    
                                }
                            }
                            else {
                                // A first event that does not match still ends the launch check,
                                // leaving mIsWifiConnection false.
                                if (mIsFirstTimeOpenThisActivity) {
                                    mIsFirstTimeOpenThisActivity = false;
                                }
                            }
                        }
                        else if (info.getTypeName().equals("WIFI") && info.getState() == NetworkInfo.State.DISCONNECTED && 
                                info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                            if (mWifiOptMachine.type != WifiConnectType.TYPE_UNKNOWN) {
                                String dstSSID = mWifiOptMachine.dstSSID;
                            }
                        }
                        else {
                            if (mIsFirstTimeOpenThisActivity) {
                                mIsFirstTimeOpenThisActivity = false;
                            }
                        }
                    }
                }
            }
    }
    private NetworkConnectChangedReceiver mNetworkConnectChangedReceiver = new NetworkConnectChangedReceiver();
    /**
     * Registered in onCreate and unregistered in onDestroy. Of the three actions added, only the
     * connectivity one is acted on in onReceive.
     */
    private void initNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE"); 
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkConnectChangedReceiver, filter);
    }
    
    /**
     * Tells getWifiList that a scan finished by setting mIsWifiScanFinished; the results
     * themselves are read afterwards through WifiHelper.
     */
    private final class WifiScanResultReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("CameraAddActivity", "wifi扫描结束");
            synchronized (mWifiScanFinishedLocker) {
                mIsWifiScanFinished = true;
            }
        }
    }
    private WifiScanResultReceiver mWifiScanResultReceiver = new WifiScanResultReceiver();
    private void initWifiScanResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        registerReceiver(mWifiScanResultReceiver, filter);
    }

    private WifiOptMachine mWifiOptMachine = new WifiOptMachine();
    private byte[] mWifiOptMachineLocker = new byte[0];
    
    /**
     * volatile so getWifiList's polling loop sees the receiver's write even though it reads
     * without the lock.
     */
    private volatile boolean mIsWifiScanFinished = true;
    private byte[] mWifiScanFinishedLocker = new byte[0];
    
    /**
     * Grid of device access points. The title is the SSID after its last underscore and the icon
     * follows getAPDeviceType. Add stores the access point's SSID and cipher in
     * mCurrentDHWifiSettingInfo and opens the name dialog, the first dialog in the chain that ends
     * with MSG_START_WIFI_SETTING.
     */
    private class WirelessGridAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        
        public WirelessGridAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            return mWifiResultList.isEmpty() ? 0 : mWifiResultList.size();
        }

        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parents) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ap_manager_grid_item, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.ap_manager_grid_item_title);
                holder.image = (ImageView)convertView.findViewById(R.id.ap_manager_grid_item_image);
                holder.addButton = (TextView)convertView.findViewById(R.id.ap_manager_grid_item_button_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final ScanResult result = mWifiResultList.get(position);
            int index = result.SSID.lastIndexOf("_") + 1;
            String title = result.SSID.substring(index);
            holder.title.setText(title);
            int type = getAPDeviceType(result.SSID);
            if (type == 1) {
                holder.image.setImageResource(R.drawable.softap_ipc_1);
            }
            else if (type == 2) {
                holder.image.setImageResource(R.drawable.softap_ipc_2);
            }
            else {
                holder.image.setImageResource(R.drawable.softap_ipc_2);
            }
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentDHWifiSettingInfo.ssid = result.SSID;
                    mCurrentDHWifiSettingInfo.type = getWifiCipherType(result.capabilities);
                    mDlgMaker.showDlg(DlgType.TYPE_SET_NAME);
                }
            });
            return convertView;
        }
        class ViewHolder{
            TextView title;
            ImageView image;
            TextView addButton;
        }
    }
    
    private enum DlgType {
        TYPE_UNKNOWN,
        TYPE_SET_NAME,
        TYPE_CHOOSE_WIFI,
        TYPE_INPUT_WIFI_PWD,
        TYPE_SET_WIFI_PROGRESS,
        TYPE_SET_WIFI_RESULT,
        TYPE_WIFI_CONFIG,
    }
    
    /**
     * Creates a fresh dialog for each request and keeps a reference so dismissDlg can close it; it
     * also owns the timer that animates setup progress. The chain runs name, choose network, then
     * password or manual config. The last two close the choose dialog themselves before posting
     * MSG_START_WIFI_SETTING.
     */
    private class DlgMaker {
        private Dialog mSetNameDlg = null;
        private Dialog mChooseWifiDlg = null;
        private Dialog mInputPwdDlg = null;
        private Dialog mSetWifiProgressDlg = null;
        private Dialog mSetWifiResultDlg = null;
        private Dialog mWifiConfigDlg = null;
        private TimerTask mTimerTask = null;
        private Timer mTimer = null;
        
        private View mWindow = null;
        private ViewGroup.LayoutParams mLp = null;
        private int mWindowHeight = 0;
        private int mWindowWidth = 0;
        
        public void showDlg(DlgType dlgType) {
            if (dlgType == DlgType.TYPE_SET_NAME) { // 设置设备初始名称对话框
                mSetNameDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mSetNameDlg.setContentView(R.layout.dialog_set_name_layout);
                final EditText name = (EditText)mSetNameDlg.findViewById(R.id.name);
                TextView ok = (TextView)mSetNameDlg.findViewById(R.id.ok);
                TextView cancel = (TextView)mSetNameDlg.findViewById(R.id.cancel);
                
                // The default name is the device serial taken from the soft-AP SSID.
                int index = mCurrentDHWifiSettingInfo.ssid.lastIndexOf("_") + 1;
                final String defaultName = mCurrentDHWifiSettingInfo.ssid.substring(index);
                name.setText(defaultName);
                name.setMaxEms(26);
                name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Calling setText inside the watcher fires it again, but the filtered text
                        // is then unchanged, so it stops after one pass. The cursor is moved to
                        // the end of the filtered text.
                        String tmp = Utils.strFilter(s.toString());
                        if (!tmp.equals(s.toString())) {
                            name.setText(tmp);
                            name.setSelection(tmp.length());
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentDHWifiSettingInfo.nameSetByUser = name.getText().toString().trim();
                        // A blank name falls back to the serial-based default.
                        if (mCurrentDHWifiSettingInfo.nameSetByUser.length() == 0) {
                            mCurrentDHWifiSettingInfo.nameSetByUser = defaultName;
                        }
                        // The next dialog opens before this one closes.
                        mDlgMaker.showDlg(DlgType.TYPE_CHOOSE_WIFI);
                        mSetNameDlg.dismiss();
                        mSetNameDlg = null;
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSetNameDlg.dismiss();
                        mSetNameDlg = null;
                    }
                });
                mSetNameDlg.show();
            }
            else if (dlgType == DlgType.TYPE_CHOOSE_WIFI) { // wifi列表对话框
                mChooseWifiDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mChooseWifiDlg.setContentView(R.layout.dialog_wifi_list);
                mWindow = mChooseWifiDlg.findViewById(R.id.window);
                mLp = mWindow.getLayoutParams();
                // The list dialog is stretched to the full display size.
                mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
                mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();
                mLp.width = mWindowWidth;
                mLp.height = mWindowHeight;
                mWindow.setLayoutParams(mLp);
                ((TextView) mChooseWifiDlg.findViewById(R.id.title_center)).setText(R.string.softap_choice_wifi);
                ((ImageView)mChooseWifiDlg.findViewById(R.id.title_left)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChooseWifiDlg.dismiss();
                        mChooseWifiDlg = null;
                    }
                });
                ListView list = (ListView)mChooseWifiDlg.findViewById(R.id.list);
                View btnWifiConfig = mChooseWifiDlg.findViewById(R.id.wifi_config);
                list.setAdapter(mWifiListAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("DefaultLocale") 
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes mWifiResultWithNonDHList directly, since
                        // WifiListAdapter shows that list in order.
                        final ScanResult sr = mWifiResultWithNonDHList.get(position);
                        mCurrentDHWifiSettingInfo.wSSID = sr.SSID;
                        WifiCipherType type = getWifiCipherType(sr.capabilities);
                        mCurrentDHWifiSettingInfo.wType = type;
                        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
                            mCurrentDHWifiSettingInfo.wNeedPwd = false;
                        } else {
                            mCurrentDHWifiSettingInfo.wNeedPwd = true;
                        }
                        // Link mode, key index and encryption are fixed here for the device's
                        // settings. The password dialog opens on top, leaving the list open
                        // underneath so cancelling returns to it.
                        mCurrentDHWifiSettingInfo.wLinkEnable = true;
                        mCurrentDHWifiSettingInfo.wLinkMode = "Auto";
                        mCurrentDHWifiSettingInfo.wKeyId = 0;
                        mCurrentDHWifiSettingInfo.wEncryption = getWifiEncryption(sr.capabilities);
                        mDlgMaker.showDlg(DlgType.TYPE_INPUT_WIFI_PWD);
                    }
                });
                btnWifiConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentDHWifiSettingInfo.wLinkEnable = true;
                        mCurrentDHWifiSettingInfo.wLinkMode = "Auto";
                        mCurrentDHWifiSettingInfo.wKeyId = 0;
                        mDlgMaker.showDlg(DlgType.TYPE_WIFI_CONFIG);
                    }
                });
                mChooseWifiDlg.show();
            }
            else if (dlgType == DlgType.TYPE_INPUT_WIFI_PWD) { // 输入密码对话框
                mInputPwdDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mInputPwdDlg.setContentView(R.layout.dialog_input_wifi_pwd);
                TextView ssid = (TextView)mInputPwdDlg.findViewById(R.id.ssid);
                final View pwdArea = mInputPwdDlg.findViewById(R.id.pwd_area);
                final EditText pwd = (EditText)mInputPwdDlg.findViewById(R.id.pwd);
                CheckBox showPwd = (CheckBox)mInputPwdDlg.findViewById(R.id.show_pwd);
                View showPwdArea = mInputPwdDlg.findViewById(R.id.showpwd_area);
                TextView ok = (TextView)mInputPwdDlg.findViewById(R.id.ok);
                TextView cancel = (TextView)mInputPwdDlg.findViewById(R.id.cancel);
                // Open networks hide the password field and the show-password toggle.
                if (!mCurrentDHWifiSettingInfo.wNeedPwd) {
                    pwdArea.setVisibility(View.GONE);
                    showPwdArea.setVisibility(View.GONE);
                }
                ssid.setText(mCurrentDHWifiSettingInfo.wSSID);
                showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }else{
                            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open networks store an empty password, and the others must have one.
                        // Both the list and the password dialog close before setup starts.
                        if (mCurrentDHWifiSettingInfo.wNeedPwd) {
                            if (pwd.getText().toString().length() == 0) {
                                DialogHelper.instance().showToast(CameraAddActivity.this, mRes.getString(R.string.softap_pwd_null));
                                return;
                            }
                            else {
                                mCurrentDHWifiSettingInfo.wPwd = pwd.getText().toString();
                            }
                        }
                        else {
                            mCurrentDHWifiSettingInfo.wPwd = "";
                        }
                        mChooseWifiDlg.dismiss();
                        mChooseWifiDlg = null;
                        mInputPwdDlg.dismiss();
                        mInputPwdDlg = null;
                        mHandler.sendEmptyMessage(MSG_START_WIFI_SETTING);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInputPwdDlg.dismiss();
                        mInputPwdDlg = null;
                    }
                });
                mInputPwdDlg.show();
            }
            else if (dlgType == DlgType.TYPE_SET_WIFI_PROGRESS) { // 设置中进度对话框
                // Not cancelable, so the user cannot back out mid-setup. The timer starts after
                // 500 ms and adds one every 500 ms up to MAX_PROGRESS_WIFI_SET, so with no
                // milestones the bar takes 240 x 0.5 s = 120 s to fill. The percentage is progress
                // / 240 * 100 truncated, so 60 shows 25%.
                mSetWifiProgressDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mSetWifiProgressDlg.setContentView(R.layout.dialog_wifi_set_progress);
                final TextView percent = (TextView)mSetWifiProgressDlg.findViewById(R.id.persent);
                final ProgressBar pBar = (ProgressBar)mSetWifiProgressDlg.findViewById(R.id.progressbar);
                pBar.setMax(MAX_PROGRESS_WIFI_SET);
                synchronized (mCurrentWifiSetProgressLocker) {
                    pBar.setProgress(mCurrentWifiSetProgress);
                }
                mSetWifiProgressDlg.setCancelable(false);
                // The task and timer are created only when absent. dismissDlg cancels and nulls
                // both, so the next setup gets a new timer.
                if (mTimerTask == null) {
                    mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mCurrentWifiSetProgressLocker) {
                                        if (mCurrentWifiSetProgress < MAX_PROGRESS_WIFI_SET) {
                                            mCurrentWifiSetProgress = mCurrentWifiSetProgress + 1;
                                        }
                                        pBar.setProgress(mCurrentWifiSetProgress);
                                        int p = (int) ((float) mCurrentWifiSetProgress / MAX_PROGRESS_WIFI_SET * 100);
                                        percent.setText(p + "%");
                                    }
                                }
                            });
                        }
                    };
                }
                if (mTimer == null) {
                    mTimer = new Timer();
                    mTimer.schedule(mTimerTask, 500, 500);
                }
                mSetWifiProgressDlg.show();
            }
            else if (dlgType == DlgType.TYPE_SET_WIFI_RESULT) { // 设置结果
                // There are three outcomes. No errors means success, and the reconnect-only flag
                // gives success without rejoining. Otherwise the numbered list from
                // ErrorInfoContainer is appended. OK rescans for more devices; cancel leaves the
                // activity.
                mSetWifiResultDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mSetWifiResultDlg.setContentView(R.layout.dialog_continue_or_not);
                TextView result = (TextView)mSetWifiResultDlg.findViewById(R.id.result);
                TextView ok = (TextView)mSetWifiResultDlg.findViewById(R.id.ok);
                TextView cancel = (TextView)mSetWifiResultDlg.findViewById(R.id.cancel);
                if (mWifiSetErrorInfoContainer.size() == 0) {
                    result.setText(mRes.getString(R.string.softap_set_success));
                }
                else {
                    if (mSetWifiSuccessButReconnectAPFail) {
                        result.setText(mRes.getString(R.string.softap_set_success_but_connect_wifi_fail));
                    }
                    else {
                        result.setText(mRes.getString(R.string.softap_set_fail) + "\n" + mWifiSetErrorInfoContainer.toString());
                    }
                }
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSetWifiResultDlg.dismiss();
                        mSetWifiResultDlg = null;
                        getWifiList();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSetWifiResultDlg.dismiss();
                        mSetWifiResultDlg = null;
                        exit();
                    }
                });
                mSetWifiResultDlg.show();
            }
            else if (dlgType == DlgType.TYPE_WIFI_CONFIG) { // wifi config
                mWifiConfigDlg = new Dialog(CameraAddActivity.this, R.style.MyDialogStyle);
                mWifiConfigDlg.setContentView(R.layout.dialog_wifi_config);
                final EditText ssid = (EditText)mWifiConfigDlg.findViewById(R.id.ssid);
                final View pwdArea = mWifiConfigDlg.findViewById(R.id.pwd_area);
                final View showPwdArea = mWifiConfigDlg.findViewById(R.id.showpwd_area);
                final EditText pwd = (EditText)mWifiConfigDlg.findViewById(R.id.pwd);
                final CheckBox showPwd = (CheckBox)mWifiConfigDlg.findViewById(R.id.show_pwd);
                Spinner typeSpinner = (Spinner)mWifiConfigDlg.findViewById(R.id.type_spinner);
                TextView ok = (TextView)mWifiConfigDlg.findViewById(R.id.ok);
                TextView cancel = (TextView)mWifiConfigDlg.findViewById(R.id.cancel);
                
                // Position 0 means an open network. For any other item, its text becomes the
                // encryption name sent to the device and decides WEP or WPA on the phone side.
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            pwdArea.setVisibility(View.INVISIBLE);
                            showPwdArea.setVisibility(View.INVISIBLE);
                            mCurrentDHWifiSettingInfo.wEncryption = "Off";
                            mCurrentDHWifiSettingInfo.wNeedPwd = false;
                            mCurrentDHWifiSettingInfo.wType = WifiCipherType.WIFICIPHER_NOPASS;
                        }
                        else {
                            pwdArea.setVisibility(View.VISIBLE);
                            showPwdArea.setVisibility(View.VISIBLE);
                            pwd.setText("");
                            showPwd.setChecked(false);
                            mCurrentDHWifiSettingInfo.wEncryption = ((TextView)view).getText().toString();
                            mCurrentDHWifiSettingInfo.wNeedPwd = true;
                            mCurrentDHWifiSettingInfo.wType = mCurrentDHWifiSettingInfo.wEncryption.contains("WEP") ? WifiCipherType.WIFICIPHER_WEP : WifiCipherType.WIFICIPHER_WPA;
                        }
                        
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }else{
                            pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The SSID is trimmed and required; a password is required only when the
                        // selected type needs one.
                        String wSSID = ssid.getText().toString().trim();
                        String wPwd = "";
                        if (mCurrentDHWifiSettingInfo.wNeedPwd) {
                            wPwd = pwd.getText().toString();
                        }
                        if (wSSID.length() == 0 || (mCurrentDHWifiSettingInfo.wNeedPwd && wPwd.length() == 0)) {
                            DialogHelper.instance().showToast(CameraAddActivity.this, mRes.getString(R.string.softap_ssid_or_pwd_null));
                            return;
                        }
                        mCurrentDHWifiSettingInfo.wSSID = wSSID;
                        mCurrentDHWifiSettingInfo.wPwd = wPwd;
                        mChooseWifiDlg.dismiss();
                        mChooseWifiDlg = null;
                        mWifiConfigDlg.dismiss();
                        mWifiConfigDlg = null;
                        mHandler.sendEmptyMessage(MSG_START_WIFI_SETTING);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWifiConfigDlg.dismiss();
                        mWifiConfigDlg = null;
                    }
                });
                mWifiConfigDlg.show();
            }
        }
        
        /**
         * Closes only dialogs that exist and are showing, then drops the reference.
         */
        public void dismissDlg(DlgType dlgType) {
            if (dlgType == DlgType.TYPE_SET_NAME) {
                if (mSetNameDlg != null && mSetNameDlg.isShowing()) {
                    mSetNameDlg.dismiss();
                    mSetNameDlg = null;
                }
            }
            else if (dlgType == DlgType.TYPE_CHOOSE_WIFI) {
                if (mChooseWifiDlg != null && mChooseWifiDlg.isShowing()) {
                    mChooseWifiDlg.dismiss();
                    mChooseWifiDlg = null;
                }
            }
            else if (dlgType == DlgType.TYPE_INPUT_WIFI_PWD) {
                if (mInputPwdDlg != null && mInputPwdDlg.isShowing()) {
                    mInputPwdDlg.dismiss();
                    mInputPwdDlg = null;
                }
            }
            else if (dlgType == DlgType.TYPE_SET_WIFI_PROGRESS) {
                if (mSetWifiProgressDlg != null && mSetWifiProgressDlg.isShowing()) {
                    // Called from the handler on the main thread, where runOnUiThread runs its
                    // task at once. On success the bar therefore takes its final value before the
                    // dialog goes, and the timer is stopped afterwards.
                    if (mWifiSetErrorInfoContainer.size() == 0 || mSetWifiSuccessButReconnectAPFail) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mCurrentWifiSetProgressLocker) {
                                    if (mCurrentWifiSetProgress < MAX_PROGRESS_WIFI_SET) {
                                        mCurrentWifiSetProgress = mCurrentWifiSetProgress + 1;
                                    }
                                    final ProgressBar pBar = (ProgressBar)mSetWifiProgressDlg.findViewById(R.id.progressbar);
                                    pBar.setProgress(mCurrentWifiSetProgress);
                                    int p = (int) ((float) mCurrentWifiSetProgress / MAX_PROGRESS_WIFI_SET * 100);
                                    final TextView percent = (TextView)mSetWifiProgressDlg.findViewById(R.id.persent);
                                    percent.setText(p + "%");
                                }
                            }
                        });
                    }
                    mSetWifiProgressDlg.dismiss();
                    mSetWifiProgressDlg = null;
                    if (mTimerTask != null) {
                        mTimerTask.cancel();
                        mTimerTask = null;
                    }
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }
            else if (dlgType == DlgType.TYPE_SET_WIFI_RESULT) {
                if (mSetWifiResultDlg != null && mSetWifiResultDlg.isShowing()) {
                    mSetWifiResultDlg.dismiss();
                    mSetWifiResultDlg = null;
                }
            }
            else if (dlgType == DlgType.TYPE_WIFI_CONFIG) {
                if (mWifiConfigDlg != null && mWifiConfigDlg.isShowing()) {
                    mWifiConfigDlg.dismiss();
                    mWifiConfigDlg = null;
                }
            }
        }
    }
    
    private DlgMaker mDlgMaker = new DlgMaker();
    private WifiListAdapter mWifiListAdapter = null;
    
    /**
     * ssid and type describe the device's own access point, which the phone joins. nameSetByUser
     * is the device name. The w-prefixed fields describe the network the device is told to join.
     * toString masks the password and is used only for logging.
     */
    private class DHWifiSettingInfoSet {
        public String ssid;
        public WifiCipherType type;
        public String nameSetByUser;
        public String wSSID;
        public boolean wLinkEnable;
        public String wLinkMode;
        public int wKeyId;
        public WifiCipherType wType;
        public boolean wNeedPwd;
        public String wPwd;
        public String wEncryption;
        
        public String toString() {
            String str = "====== Wifi 配置所需信息 ======" + "\n"
                       + "DH SSID: " + ssid + "\n" 
                       + "DH TYPE: " + type + "\n"
                       + "DH NAME: " + nameSetByUser + "\n"
                       + "WIFI SSID: " + wSSID + "\n"
                       + "WIFI LINKENABLE: " + wLinkEnable + "\n"
                       + "WIFI LINKMODE: " + wLinkMode + "\n"
                       + "WIFI KEYID: " + wKeyId + "\n"
                       + "WIFI TYPE: " + wType + "\n"
                       + "WIFI NEEDPWD: " + wNeedPwd + "\n"
                       + "WIFI PWD: " + (wPwd == null ? null : "******") + "\n"
                       + "WIFI ENCRYPTION: " + wEncryption + "\n"
                       + "============================";
            return str;
        }
    }
    
    private LanDevice mLanDevice = null;
    /**
     * Scale of the setup progress bar; the handler's milestones and the percentage are taken
     * against it.
     */
    private final int MAX_PROGRESS_WIFI_SET = 240;
    private int mCurrentWifiSetProgress = 0;
    /**
     * Lock object for reads and writes of mCurrentWifiSetProgress by the timer task, the handler
     * and dismissDlg.
     */
    private byte[] mCurrentWifiSetProgressLocker = new byte[0];
    private DHWifiSettingInfoSet mCurrentDHWifiSettingInfo = new DHWifiSettingInfoSet();
    
    /**
     * Setup message codes; they share mHandler with the 100-range codes above and must stay
     * distinct from them.
     */
    private final int MSG_CONNECT_SOFTAP_OK = 203;
    private final int MSG_CONNECT_SOFTAP_FAIL = 204;
    private final int MSG_CONNECT_ORIGINAL_WIFI_FAIL = 201;
    private final int MSG_CONNECT_ORIGINAL_WIFI_OK = 200;
    private final int MSG_START_WIFI_SETTING = 205;
    private final int MSG_CHECK_WIFI_OK = 206;
    private final int MSG_CHECK_WIFI_FAIL = 207;
    private final int MSG_SEARCH_DEVICE_FIND_DEVICE = 208;
    private final int MSG_SEARCH_DEVICE_TIMEOUT = 209;
    private final int MSG_SET_WIFI_OK = 210;
    private final int MSG_SET_WIFI_FAIL = 211;
    /**
     * Step numbers for setWifiByStep, in the order a successful setup runs them.
     */
    private final int STEP_CHECK_WIFI = 1;
    private final int STEP_CONNECT_SOFTAP = 2;
    private final int STEP_SEARCH_DEVICE = 3;
    private final int STEP_SET_WIFI = 4;
    private final int STEP_RECONNECT_ORIGINAL_AP = 5;
    
    private DHDeviceWifiHelper mDeviceWifiHelper = null;
    private AV_HANDLE mDevice = null;
    private Resources mRes = null;
    private ErrorInfoContainer mWifiSetErrorInfoContainer = new ErrorInfoContainer();
    private boolean mSetWifiSuccessButReconnectAPFail = false;
    private Runnable mRunnableForAP = null;
    private SearchDeviceHelper searchDevice;
    /**
     * True only while STEP_SEARCH_DEVICE waits for the device; onFindDevice and the timeout case
     * clear it.
     */
    private boolean mSearchDeviceFromAP = false;
    
    /**
     * Collects the reasons a setup failed. The list is created on the first add, so size is 0
     * before then. toString numbers the entries, so [a, b] gives 1.a and 2.b on separate lines.
     * The size is how the result handling tells full success (0) from a rejoin-only failure (1).
     */
    private class ErrorInfoContainer {
        private List<String> mInfoList = null;
        public void add(String info) {
            if (mInfoList != null) {
                mInfoList.add(info);
            }
            else {
                mInfoList = new ArrayList<String>();
                mInfoList.add(info);
            }
        }
        public void clear() {
            if (mInfoList != null) {
                mInfoList.clear();
            }
        }
        public String toString() {
            String ret = "";
            if (mInfoList != null) {
                for (int i = 0; i < mInfoList.size(); i++) {
                    ret = ret + (i + 1) + "." + mInfoList.get(i) + "\n";
                }
            }
            return ret;
        }
        public int size() {
            return mInfoList == null ? 0 : mInfoList.size();
        }
    }
    
    /**
     * Starts one setup step. Each step ends with a handler message that picks the next step, and
     * every failure leads to STEP_RECONNECT_ORIGINAL_AP.
     */
    private void setWifiByStep(int currentStep) {
        switch (currentStep) {
            case STEP_CHECK_WIFI: {
                // With a password, the target network is joined once as a check through a
                // temporary configuration. Open networks skip straight to success.
                if (mCurrentDHWifiSettingInfo.wNeedPwd) {
                    connectWifi(mCurrentDHWifiSettingInfo.wSSID, mCurrentDHWifiSettingInfo.wPwd, mCurrentDHWifiSettingInfo.wType, WifiConnectType.TYPE_CHECK_WIFI, true, null);
                }
                else {
                    mHandler.sendEmptyMessage(MSG_CHECK_WIFI_OK);
                }
            }
            break;
            
            case STEP_CONNECT_SOFTAP: {
                // Joins the device's access point with DH_DEFAULT_PASSWORD and the cipher read
                // from its scan result.
                connectWifi(mCurrentDHWifiSettingInfo.ssid, DH_DEFAULT_PASSWORD, mCurrentDHWifiSettingInfo.type, WifiConnectType.TYPE_CONNECT_SOFTAP, false, null);
            }
            break;
            
            case STEP_SEARCH_DEVICE: {
                // The flag and the found marker are reset before the 10 s search, so onFindDevice
                // accepts the first matching device.
                mSearchDeviceFromAP = true;
                searchDevice.setFound(false);
                searchDevice.startSearchLanDevice(mHandler, this, 10 * 1000);
            }
            break;
            
            case STEP_SET_WIFI: {
                cancelThread();
                mThread = new Thread() {
                    @Override
                    public void run() {
                        boolean isLoginOK = false;
                        int loginTimes = 0;
                        // Up to two login attempts. Each is followed by AVNetSDK.AV_Startup and a
                        // 2.5 s pause, and an exception restarts the platform SDK before the next
                        // try.
                        while (!isLoginOK && loginTimes < 2) {
                            try {
                                isLoginOK = login();
                            } catch (Exception e) {
                                AVPlatformSDK.startup(getPackageName());
                            }
                            loginTimes++;
                            if (!isLoginOK) {
                                Log.e("CameraAddActivity", "登陆设备失败重试");
                            }
                            AVNetSDK.AV_Startup(null);
                            SystemClock.sleep(2500);
                        }
                        
                        boolean isSetWifiOK = false;
                        int setWifiTimes= 0;
                        if (isLoginOK) {
                            // Up to two tries, 2.5 s apart, to push the chosen network to the
                            // device. The session is logged out whatever the result.
                            while (!isSetWifiOK && setWifiTimes < 2) {
                                isSetWifiOK = mDeviceWifiHelper.setWifiWithoutSearchList(
                                        mCurrentDHWifiSettingInfo.wSSID,                                        // SSID
                                        mCurrentDHWifiSettingInfo.wLinkEnable,
                                        mCurrentDHWifiSettingInfo.wLinkMode,
                                        mCurrentDHWifiSettingInfo.wKeyId,
                                        mCurrentDHWifiSettingInfo.wPwd,                                         // 密码
                                        mCurrentDHWifiSettingInfo.wEncryption);
                                setWifiTimes++;
                                if (!isSetWifiOK) {
                                    Log.e("CameraAddActivity", "wifi配置失败重试");
                                }
                                SystemClock.sleep(2500);
                            }
                            if (isSetWifiOK) {
                                mHandler.sendEmptyMessage(MSG_SET_WIFI_OK);
                            }
                            else {
                                mWifiSetErrorInfoContainer.add(mRes.getString(R.string.softap_set_wifi_fail));
                                Log.e("CameraAddActivity", "wifi配置失败");
                                mHandler.sendEmptyMessage(MSG_SET_WIFI_FAIL);
                            }
                            logout();
                        }
                        else {
                            mWifiSetErrorInfoContainer.add(mRes.getString(R.string.softap_login_device_fail));
                            Log.e("CameraAddActivity", "登陆设备失败");
                            mHandler.sendEmptyMessage(MSG_SET_WIFI_FAIL);
                        }
                    }
                };
                mThread.start();
            }
            break;
            
            case STEP_RECONNECT_ORIGINAL_AP: {
                // The device access point's saved configuration is removed first, so the phone
                // does not keep it.
                mWifiHelper.removeConfig(mCurrentDHWifiSettingInfo.ssid);
                // mOriginalWifiInfo is set in the same place as mIsWifiConnection, so it is
                // present in the else branch.
                if (!mIsWifiConnection) {
                    mWifiHelper.closeWifi();
                    mHandler.sendEmptyMessage(MSG_CONNECT_ORIGINAL_WIFI_OK);
                }
                else {
                    // When the device was given the phone's own original network, the
                    // configuration saved at launch is re-enabled directly. Otherwise the network
                    // is looked up by SSID, and built from the scan cipher if no saved entry
                    // exists.
                    if (mCurrentDHWifiSettingInfo.wSSID.equals(mOriginalWifiInfo.getSSID()) || mOriginalWifiInfo.getSSID().equals("\"" + mCurrentDHWifiSettingInfo.wSSID + "\"")) {
                        connectWifi(mOriginalWifiInfo.getSSID(), DH_DEFAULT_PASSWORD, getCipherTypeDueSSID(mOriginalWifiInfo.getSSID()), WifiConnectType.TYPE_CONNECT_ORIGNALAP, false, mOriginalWifiConfig);
                    }
                    else {
                        connectWifi(mOriginalWifiInfo.getSSID(), DH_DEFAULT_PASSWORD, getCipherTypeDueSSID(mOriginalWifiInfo.getSSID()), WifiConnectType.TYPE_CONNECT_ORIGNALAP, false, null);
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Logs in to the device found by the search, at its reported IPv4 address and port, with fixed
     * credentials, and reports connection status to this activity. On success the handle is
     * wrapped in DHDeviceWifiHelper for STEP_SET_WIFI. Requires mLanDevice, which only
     * onFindDevice sets.
     */
    private boolean login() {
        AV_IN_Login inParam = new AV_IN_Login();
        inParam.strDevIP = this.mLanDevice.IPV4.IPAddress;
        inParam.nDevPort = this.mLanDevice.port;
        inParam.strUsername = "admin";
        inParam.strPassword = "admin";
        inParam.connStatusListener = this;
        AV_OUT_Login outParam = new AV_OUT_Login();
        mDevice = AVNetSDK.AV_Login(inParam, outParam);
        if (mDevice == null) {
            return false;
        }
        else {
            mDeviceWifiHelper = new DHDeviceWifiHelper(mDevice);
            return true;
        }
    }
    
    /**
     * Releases the device handle when one is held, and always drops the helper built on it.
     */
    private void logout() {
        if (mDevice != null) {
            AVNetSDK.AV_Logout(mDevice);
            mDevice = null;
        }
        mDeviceWifiHelper = null;
    }
    
    /**
     * Connection status changes are ignored and 0 is returned.
     */
    @Override
    public int onConnectStatus(AV_HANDLE handle, boolean status,
        String deviceIp, int connectType, Object userData) {
        return 0;
    }
}
