/*
 * Renames either a whole device or one of its channels through the web service, then returns
 * RESULT_OK and broadcasts App.ACTION_INTENT_DEVICE once a name was saved. initData picks the
 * target from the intent, validate stores the trimmed name in mNameStr, and one worker thread
 * sends it. On success the screen closes half a second later through mHandler.
 */
package com.mm.android.hsy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.util.MsgHelper;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.ChannelInfo;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.widget.DialogHelper;

public class CamreaReNameActivity extends BaseFragmentActivity {
	private DeviceInfo mDeviceInfo;
	private ChannelInfo mChannelInfo;
	private String mNameStr;
	private EditText mNameText;
	private Thread mNetThread;
	/**
	 * Set only after the service accepts a new name; exit then reports the change to the caller.
	 */
	private boolean mIsChanged = false;
	private final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_rename);
        initData();
        initUI();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exit();
        	handle = true;
        }
        else {
        	handle = super.onKeyDown(keyCode, event);
        }
        return handle;
	}
	
	private void initData() {
		String deviceId = getIntent().getStringExtra("deviceId");
		// A channelNum of -1, the default, selects the device itself; any other value indexes its
		// channelList. If the device code is unknown, both targets stay null.
		int num = getIntent().getIntExtra("channelNum", -1);
		DeviceInfo info = UserInfoHelper.getInstance().getDevice(deviceId);
		if (info != null) {
			if (num == -1) {
				mDeviceInfo = info;
			}
			else {
				mChannelInfo = info.channelList[num];
			}
		}
	}
	
	private void initUI() {
		initTitle();
		mNameText = (EditText) findViewById(R.id.camera_rename_text);
		mNameText.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Characters removed by Utils.strFilter are dropped as they are typed, and the
				// cursor is put back at the end of the cleaned text.
				String filtered = Utils.strFilter(s.toString());
				if (!filtered.equals(s.toString())){
					mNameText.setText(filtered);
					mNameText.setSelection(filtered.length());
				}				
			}

			@Override
			public void afterTextChanged(Editable s) {	

			}
			
		});
		if (mChannelInfo != null) {
			mNameText.setText(mChannelInfo.name);
		}
		else if (mDeviceInfo != null) {
			mNameText.setText(mDeviceInfo.name);
		}
		View modify = findViewById(R.id.camera_rename_btn);
		modify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate must run first: it fills mNameStr, which the worker reads.
				if (validate()) {
					modifyName();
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
		title.setText(R.string.dev_manager_rename);
	}
	
	private void modifyName() {
		// A tap while a rename is still running is ignored.
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				mNetThread = new Thread() {
					public void run() {
						if (mChannelInfo != null) {
							modifyChannelName();
						}
						else {
							modifyDeviceName();
						}
					}
				};
				mNetThread.start();
			}
		}
	}
	
	private void modifyChannelName() {
		String preName = mChannelInfo.name;
		// The new name is set on the channel object before the call, since the service is given
		// the whole object; on failure preName is put back so the cached channel keeps its old
		// name.
		mChannelInfo.name = mNameStr;
		int ret = WebServiceHelper.getInstance().modifyChannelName(
				UserInfoHelper.getInstance().mSession, 
				mChannelInfo);
		DialogHelper.instance().dismissProgressDialog();
		// 1 is the service's success code; any other code is turned into a message by MsgHelper.
		if (ret == 1) {
			mIsChanged = true;
			DialogHelper.instance().showToast(this, R.string.emap_save_success);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exit();
				}
			}, 500);
		}
		else {
			mChannelInfo.name = preName;
			DialogHelper.instance().showToast(
					this, 
					MsgHelper.instance().getServiceMsg(ret));
		}
	}
	
	private void modifyDeviceName() {
		int ret = WebServiceHelper.getInstance().modifyDeviceName(
				UserInfoHelper.getInstance().mSession, 
				mDeviceInfo.deviceCode, 
				mNameStr);
		DialogHelper.instance().dismissProgressDialog();
		if (ret == 1) {
			// Unlike the channel path, the cached device name changes only after the service
			// accepts it.
			mDeviceInfo.name = mNameStr;
			mIsChanged = true;
			DialogHelper.instance().showToast(this, R.string.emap_save_success);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exit();
				}
			}, 500);
		}
		else {
			DialogHelper.instance().showToast(
					this, 
					MsgHelper.instance().getServiceMsg(ret));
		}
	}
	
	private boolean validate() {
		boolean valid = false;
		// Blank or whitespace-only input is rejected, as is any name holding a single or double
		// quote.
		mNameStr = mNameText.getText().toString().trim();
		if(mNameStr.length() == 0) {
			mNameText.setError(getString(R.string.preview_group_name_null));
			DialogHelper.instance().showToast(this, R.string.preview_group_name_null);
			mNameText.requestFocus();
			return valid;
		}
		else if (mNameStr.contains("'") || mNameStr.contains("\"")) {						
			mNameText.setError(getString(R.string.illegal_strings));
			mNameText.requestFocus();
			return valid;
		}
		else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Waits on the calling thread, here the main thread, until the worker ends; if that wait is
	 * interrupted the reference is kept.
	 */
	private void cancelThread() {
		if (mNetThread != null) {
			try {
				mNetThread.join();
				mNetThread = null;
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void clear() {
		DialogHelper.instance().dismissProgressDialog();
		cancelThread();
	}
	
	private void exit() {
		// clear runs before finish, and onDestroy runs it again, which then finds no worker to
		// wait for.
		clear();
		if (mIsChanged) {
			setResult(RESULT_OK);
			sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
		}
		finish();
	}
}
