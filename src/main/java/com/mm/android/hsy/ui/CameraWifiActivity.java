/*
 * Shows a camera's Wi-Fi switch and the networks it has found, and lets the user turn Wi-Fi on or
 * off and join a network. Each device call runs on one worker thread held in mNetThread. The
 * worker reads the device's state through getWifiState, stores the returned JSON in mWifiConfig
 * and posts WIFI_STATE or WIFI_CONFIG_FAILED to mHandler. On the main thread, mHandler updates the
 * switch and copies the "WLan" array into mWifiList for WifiAdapter. A new worker starts only when
 * none is alive, so taps during a request are ignored. Tapping a network either connects at once
 * or opens WifiPdDialog, whose result comes back through onActivityResult into setWifi.
 */
package com.mm.android.hsy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_ConnectWifi;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_ControlWifi;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_GetWifiInfo;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_ConnectWifi;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_ControlWifi;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_GetWifiInfo;
import com.mm.android.hsy.R;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;
import com.mm.android.hsy.widget.WifiPdDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraWifiActivity extends BaseFragmentActivity {
	/**
	 * Request code for WifiPdDialog; onActivityResult acts on no other code.
	 */
	private static final int OPEN_PD_DIALOG = 102;
	/**
	 * WIFI_STATE carries the state in arg1 (1 on, anything else off); WIFI_CONFIG_FAILED has no
	 * payload.
	 */
	private static final int WIFI_STATE = 103;
	private static final int WIFI_CONFIG_FAILED = 104;
	private WifiAdapter mAdapter;
	private View mWifiLayout;
	private ListView mListView;
	private DeviceInfo mDevice;
	/**
	 * Last configuration read from the device, written on the worker thread and read on the main
	 * thread in mHandler. It stays null until one read succeeds, and changeWifiState makes no
	 * device call while it is null.
	 */
	private JSONObject mWifiConfig;
	/**
	 * Scanned networks taken from mWifiConfig; while it is null the adapter shows no rows.
	 */
	private JSONArray mWifiList;
    private ImageView mControlView;
    /**
     * The single worker; each guard tests isAlive on it so that no two device calls overlap.
     */
    private Thread mNetThread;
	/**
	 * Created on the main thread as a field, so its messages run there and may touch views.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case WIFI_STATE:
				// The switch starts disabled in initUI and is enabled only here, after a
				// successful state read.
				mControlView.setEnabled(true);
				int state = msg.arg1;
				if (state == 1) {
					mWifiLayout.setVisibility(View.VISIBLE);
					mControlView.setImageResource(R.drawable.switch_btn_on);
					mControlView.setSelected(true);
					// The list is replaced only when Wi-Fi is on; when off, the old list is kept
					// but its layout is hidden.
					mWifiList = mWifiConfig.optJSONArray("WLan");
					mAdapter.notifyDataSetChanged();
				}
				else {
					mWifiLayout.setVisibility(View.GONE);
					mControlView.setImageResource(R.drawable.switch_btn_off);
					mControlView.setSelected(false);
				}
				break;
			case WIFI_CONFIG_FAILED:
				DialogHelper.instance().dismissProgressDialog();
				DialogHelper.instance().showToast(
						CameraWifiActivity.this, 
						R.string.realplay_failed);
				// The screen closes one second after the failure toast, since the read gave
				// nothing to show.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
					
				break;
			default:
				break;
			}
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wifi);
        initData();
        initUI();
        // If the progress dialog can't be shown, no read starts and the switch stays disabled.
        boolean open = DialogHelper.instance().showProgressDialog(this, false);
        if (open) {
        	mNetThread = new Thread(){
        		@Override
        		public void run() {
        			getWifiList();
        		};
        	};
        	mNetThread.start();
        }
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
        // Back goes through exit, like the title's left button, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exit();
        	handle = true;
        }
        else {
        	handle = super.onKeyDown(keyCode, event);
        }
        return handle;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed password dialog with data goes on to setWifi; "position" selects the
		// entry of mWifiList and defaults to 0.
		if (requestCode == OPEN_PD_DIALOG && 
				resultCode == RESULT_OK &&
				data != null) {
			int index = data.getIntExtra("index", 0);
			int position = data.getIntExtra("position", 0);
			String password = data.getStringExtra("password");
			setWifi(position, index, password);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initData() {
		String deviceCode = getIntent().getStringExtra("deviceCode");
		// mDevice supplies the server address, port and device code for every SDK call in this
		// screen.
		mDevice = UserInfoHelper.getInstance().getDevice(deviceCode);
	}
	
	private void initUI() {
		initTitle();
		mWifiLayout = findViewById(R.id.cam_wifi_layout);
		mWifiLayout.setVisibility(View.GONE);
        mControlView = (ImageView) findViewById(R.id.cam_wifi);
        mControlView.setEnabled(false);
        mControlView.setSelected(false);
        mControlView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiControl();
			}
		});
        mListView = (ListView)findViewById(R.id.cam_wifi_result);
		mAdapter = new WifiAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showAuthDialog(position);
			}
        });
        View refresh = findViewById(R.id.cam_wifi_refresh);
        refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh does nothing while the switch is off. When on, it reuses wifiOn, which
				// asks the device to enable Wi-Fi again before reading the list.
				if (mControlView.isSelected()) {
					// Starts a new request only when no worker is running. cancelThread then drops
					// the finished thread's reference.
					if (mNetThread == null || !mNetThread.isAlive()) {
						cancelThread();
						boolean open = DialogHelper.instance().showProgressDialog(
								CameraWifiActivity.this, false);
						if (open) {
							wifiOn();
						}
					}
				}
			}
		});
	}
	
	private void initTitle() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.dev_manager_wifi);
	}
	
	private void wifiControl() {
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				// The switch and layout change at once, before the device answers; wifiOn and
				// wifiOff read the state back where needed, and WIFI_STATE then sets the switch to
				// what the device reports.
				if (mControlView.isSelected()) {
					mControlView.setImageResource(R.drawable.switch_btn_off);
					mControlView.setSelected(false);
					wifiOff();
					mWifiLayout.setVisibility(View.GONE);
				}
				else {
					mWifiLayout.setVisibility(View.VISIBLE);
					mControlView.setImageResource(R.drawable.switch_btn_on);
					mControlView.setSelected(true);
					wifiOn();
				}
			}
		}
	}
	
	private void wifiOn() {
		mNetThread = new Thread() {
			public void run() {
				// The dialog is closed before the list fetch. The state is read again even when the
				// change fails, so the switch and list show the device's own state.
				changeWifiState(true);
				DialogHelper.instance().dismissProgressDialog();
				getWifiList();
			}
		};
		mNetThread.start();
	}
	
	private void getWifiList() {
		int state = getWifiState();
		// -1 means the SDK call or the JSON parse failed; the activity then closes through
		// WIFI_CONFIG_FAILED.
		if (state == -1) {
			mHandler.sendEmptyMessage(WIFI_CONFIG_FAILED);
		}
		else {
			DialogHelper.instance().dismissProgressDialog();
			Message msg = mHandler.obtainMessage();
			msg.what = WIFI_STATE;
			msg.arg1 = state;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns 1 when the "Enable" field is true, 0 when it is false or missing, and -1 when the
	 * SDK call fails or its content is not JSON. A successful call replaces mWifiConfig as a side
	 * effect.
	 */
	private int getWifiState() {
		int ret = -1;
		AVP_IN_GetWifiInfo inParam = new AVP_IN_GetWifiInfo();
		inParam.serverAddr = mDevice.DMSIp;
		inParam.serverPort = mDevice.DMSPort;
		inParam.deviceID = mDevice.deviceCode;
		AVP_OUT_GetWifiInfo outParam = new AVP_OUT_GetWifiInfo();
		boolean getWifi = AVPlatformSDK.getWifiInfo(inParam, outParam);
		if (getWifi) {
			try {
				mWifiConfig = new JSONObject(outParam.jsonContent);
				boolean enableBoolean = mWifiConfig.optBoolean("Enable");
				if (enableBoolean) {
					ret = 1;
				}
				else {
					ret = 0;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private void wifiOff() {
		mNetThread = new Thread() {
			public void run() {
				// A failed change reads the state again, so the switch and list show the device's
				// own state.
				if (!changeWifiState(false)) {
					getWifiList();
				}
				DialogHelper.instance().dismissProgressDialog();
			}
		};
		mNetThread.start();
	}
	
	/**
	 * Returns false without a device call when no configuration has been read; otherwise returns
	 * the SDK's result for openWifi or closeWifi.
	 */
	private boolean changeWifiState(boolean enable) {
		boolean ret = false;
		if (mWifiConfig == null) {
			return ret;
		}
		AVP_IN_ControlWifi inParam = new AVP_IN_ControlWifi();
		inParam.serverAddr = mDevice.DMSIp;
		inParam.serverPort = mDevice.DMSPort;
		inParam.deviceID = mDevice.deviceCode;
		AVP_OUT_ControlWifi outParam = new AVP_OUT_ControlWifi();
		if (enable) {
			ret = AVPlatformSDK.openWifi(inParam, outParam);
		}
		else {
			ret = AVPlatformSDK.closeWifi(inParam, outParam);
		}
		return ret;
	}
	
	/**
	 * The worker reads mWifiList when it runs, so position must still index the list that was
	 * shown when the user tapped. On success it waits one second before reading the state back,
	 * then shows the success toast; a failed connect only shows the failure toast.
	 */
	private void setWifi(final int position, int index, final String password) {
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				mNetThread = new Thread() {
					public void run() {
						JSONObject wifiDevice = mWifiList.optJSONObject(position);
						AVP_IN_ConnectWifi inParam = new AVP_IN_ConnectWifi();
						inParam.serverAddr = mDevice.DMSIp;
						inParam.serverPort = mDevice.DMSPort;
						inParam.deviceID = mDevice.deviceCode;
						inParam.SSID = wifiDevice.optString("SSID");
						inParam.BSSID = wifiDevice.optString("BSSID");
						inParam.password = password;
						AVP_OUT_ConnectWifi outParam = new AVP_OUT_ConnectWifi();
						boolean set = AVPlatformSDK.connectWifi(inParam, outParam);
						if (set) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getWifiList();
							DialogHelper.instance().showToast(
									CameraWifiActivity.this, 
									R.string.cwa_set_success);
						}
						else {
							DialogHelper.instance().showToast(
									CameraWifiActivity.this, 
									R.string.cwa_set_fail);
						}
						DialogHelper.instance().dismissProgressDialog();
					}
				};
				mNetThread.start();
			}
		}
	}
	
	/**
	 * Lets go of the worker without waiting for it, so leaving never waits for a device call.
	 */
	private void cancelThread() {
		if (mNetThread != null) {
			mNetThread.interrupt();
			mNetThread = null;
		}
	}
	
	private void showAuthDialog(int position) {
		// Only a network whose LinkStatus is 0 reacts to a tap, while the adapter marks 1 and 2
		// with the state icon. An "OPEN" network connects at once with an empty password; any
		// other Auth value asks for a password first.
		JSONObject wifiDevice = mWifiList.optJSONObject(position);
		int state = Integer.parseInt(wifiDevice.optString("LinkStatus"));
		//not conected
		//AP unlock
		if (state == 0) {
			if (wifiDevice.optString("Auth").equals("OPEN")) {
				setWifi(position, 0, "");
			}
			else {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), WifiPdDialog.class);
				i.putExtra("position", position);
				startActivityForResult(i, OPEN_PD_DIALOG);
			}
		}
		
	}
	
	private void exit() {
		finish();
	}
	
	/**
	 * The worker is interrupted, not joined, so leaving never waits for a device call. A result it
	 * posts later still reaches mHandler.
	 */
	private void clear() {
		DialogHelper.instance().dismissProgressDialog();
		cancelThread();
		// Queued results are dropped so mHandler doesn't update the views of a finished screen.
		mHandler.removeMessages(WIFI_STATE);
		mHandler.removeMessages(WIFI_CONFIG_FAILED);
	}
	
	/**
	 * Builds one row per entry of mWifiList; getCount reads the field on each call, so
	 * notifyDataSetChanged after the list is replaced is enough to refresh.
	 */
	private class WifiAdapter extends BaseAdapter {
  	   private LayoutInflater mInflater;

   	   public WifiAdapter(Context context) {
   	      mInflater = LayoutInflater.from(context);
   	   }
   	   
   	   @Override
   	   public int getCount() {
   		   return mWifiList != null ? mWifiList.length() : 0;
   	   }

   	   @Override
   	   public Object getItem(int position) {
   		   // Rows are looked up by position in mWifiList, so the item is the position itself.
   		   return position;
   	   }

   	   @Override
   	   public long getItemId(int position) {
   		   return position;
   	   }

   	   @Override
   	   public View getView(int position, View convertView, ViewGroup parent) {
   	      ViewHolder holder;
   	      // Rows are recycled; the holder keeps the three child views so findViewById runs once
   	      // per inflated row.
   	      if (convertView == null) {
	         convertView = mInflater.inflate(R.layout.list_search_item, null);
	         holder = new ViewHolder();
	         holder.textView = (TextView)convertView.findViewById(R.id.search_item_text);
	         holder.searchWifi = (ImageView) convertView.findViewById(R.id.search_item_icon);
	         holder.searchCon = (ImageView) convertView.findViewById(R.id.search_item_state);
	         convertView.setTag(holder);
   	      } 
   	      else {
	         holder = (ViewHolder)convertView.getTag();
   	      }
   	      try {
   	    	  JSONObject wifi = (JSONObject) mWifiList.get(position);
				String name = wifi.optString("SSID");
				String auth = wifi.optString("Auth");
				// Any Auth value other than "OPEN", including a missing one, counts as locked.
				boolean locked = true;
				if (auth.equals("OPEN")) {
					locked = false;
				}
	   	    	holder.textView.setText(name);
		    	// Reset for each row, because a recycled view may still show the icon set for
		    	// another network.
		    	holder.searchCon.setVisibility(View.INVISIBLE);
	    	  	
	    	  	int state = Integer.parseInt(wifi.optString("LinkStatus"));
	    	  	if (state == 2) {
	    	  		holder.searchCon.setVisibility(View.VISIBLE);
	    	  	}
	    	  	if (state == 1) {
	    	  		holder.searchCon.setVisibility(View.VISIBLE);
	    	  	}
	    	    	
    	    	  	// Intensity picks one of four icon groups: 0, 1–2, 3 and 4–5. For example "2"
    	    	  	// with Auth "WPA2" gives the locked icon of the 1–2 group, while a value
    	    	  	// outside 0–5 keeps resId's default, the open icon of the 0 group.
    	    	  	int linkQuality = Integer.parseInt(wifi.optString("Intensity"));
    			    int resId = R.drawable.wifi_bad_open;
	    	  	
    	    	  	switch (linkQuality) {
					case 0:
						resId = locked ? 
								R.drawable.wifi_bad_locked : R.drawable.wifi_bad_open;
						break;
					case 1:
					case 2:
						resId = locked ? 
								R.drawable.wifi_week_locked : R.drawable.wifi_weak_open;
						break;
					case 3:
						resId = locked ? 
								R.drawable.wifi_good_locked : R.drawable.wifi_good_open;
						break;
					case 4:
					case 5:
						resId = locked ? 
								R.drawable.wifi_great_locked : R.drawable.wifi_great_open;
						break;
	
					default:
						break;
				}
	    	  	holder.searchWifi.setImageResource(resId);
   	      } 
   	      catch (JSONException e) {
			e.printStackTrace();
   	      }
		return convertView;
   	   }
   	   
   	   class ViewHolder {
			TextView textView;
			ImageView searchWifi;
			ImageView searchCon;
   	   }
	}
}
