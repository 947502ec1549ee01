/*
 * Main screen after login: a tab host with camera, alarm-message and system-message tabs, each run
 * as its own activity. onCreate builds the title and tabs, registers for push broadcasts and
 * starts SoftAPService and BindP2PService. It then loads devices and messages on a worker thread
 * that signals the tabs through broadcasts. The title's right button and the back key act
 * according to the shown tab and App.EDIT_MODE, and pushes update the unread count on the alarm
 * tab's label.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.service.BindP2PService;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.widget.DialogHelper;

/**
 * The screen after login: a tab host with the cameras, the alarm messages and the system messages.
 * The title bar's right button acts on the shown tab. Finishing with result 1 tells LoginActivity
 * to exit the app; any other finish returns to the login screen.
 */
public class MainActivity extends TabActivity {

	private static final String TAB_CAMERA = "camera";
	private static final String TAB_ALARM = "alarm";
	private static final String TAB_SYSTEM = "system";

	private TabHost mTabHost;
	private TextView mTitleText;
	private ImageView mTitleRight;
	private TextView mAlarmTabText;
	private Broadcast mBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initTitle();
		initTabs();
		// Registering before loadData lets the push broadcast that loadData sends update the alarm
		// tab's unread count.
		register();
		startService(new Intent(this, SoftAPService.class));
		startService(new Intent(this, BindP2PService.class));
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here balances register in onCreate; dismissing the dialog covers a load
		// that is still running when the screen goes away.
		unRegister();
		DialogHelper.instance().dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * The shown tab's activity would take the back key and finish this screen with it, so it is
	 * handled here, before the key reaches the tab.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first down event acts, so holding back does not stack dialogs; the up event
			// and repeats are still consumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// In edit mode, the first back press only clears the flag and broadcasts the
				// change; the exit dialog comes on a later press.
				if (App.EDIT_MODE) {
					App.EDIT_MODE = false;
					sendBroadcast(new Intent(App.ACTION_INTENT_EDIT_MODE));
				} else {
					showExitDialog();
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void initTitle() {
		mTitleText = (TextView) findViewById(R.id.title_center);
		mTitleRight = (ImageView) findViewById(R.id.title_right);
		mTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab tag decides the action: camera opens CameraManagerActivity, alarm shows
				// the alarm menu and any other tag shows the system menu.
				String tag = mTabHost.getCurrentTabTag();
				if (TAB_CAMERA.equals(tag)) {
					startActivity(new Intent(MainActivity.this, CameraManagerActivity.class));
				} else if (TAB_ALARM.equals(tag)) {
					showAlarmMenu();
				} else {
					showSystemMenu();
				}
			}
		});
	}

	private void initTabs() {
		mTabHost = getTabHost();
		addTab(TAB_CAMERA, R.string.main_tab_camera, new Intent(this, TabCameraActivity.class));
		// The alarm tab's label view is kept so that showUnReadCount can rewrite it.
		mAlarmTabText = addTab(TAB_ALARM, R.string.main_tab_alarm,
				new Intent(this, MessageCameraActivity.class));
		addTab(TAB_SYSTEM, R.string.main_tab_system, new Intent(this, MessageSystemActivity.class));
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTitle(tabId);
			}
		});
		// Called once directly, because the listener does not fire for the tab already shown when
		// the listener is set.
		showTitle(mTabHost.getCurrentTabTag());
		showUnReadCount();
	}

	private TextView addTab(String tag, int textId, Intent content) {
		// Inflated with the tab widget as parent but not attached, so its layout params apply
		// before addTab attaches it.
		TextView indicator = (TextView) LayoutInflater.from(this).inflate(R.layout.main_tab_item,
				mTabHost.getTabWidget(), false);
		indicator.setText(textId);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(content));
		return indicator;
	}

	private void showTitle(String tag) {
		if (TAB_CAMERA.equals(tag)) {
			mTitleText.setText(R.string.main_tab_camera);
			mTitleRight.setImageResource(R.drawable.title_add);
		} else if (TAB_ALARM.equals(tag)) {
			mTitleText.setText(R.string.main_tab_alarm);
			mTitleRight.setImageResource(R.drawable.title_delete);
		} else {
			mTitleText.setText(R.string.main_tab_system);
			mTitleRight.setImageResource(R.drawable.title_delete);
		}
	}

	private void showUnReadCount() {
		int count = App.getUnReadCount();
		// With, for example, 3 unread, the label uses the unread format with 3; at zero or below
		// it falls back to the plain tab name.
		if (count > 0) {
			mAlarmTabText.setText(getString(R.string.main_tab_alarm_unread, count));
		} else {
			mAlarmTabText.setText(R.string.main_tab_alarm);
		}
	}

	/**
	 * The item index is the "type" that MessageCameraActivity reads from delete_cam: 0 deletes
	 * all, 1 enters edit mode, 2 marks all read.
	 */
	private void showAlarmMenu() {
		String[] items = new String[] { getString(R.string.main_alarm_delete_all),
				getString(R.string.main_alarm_edit), getString(R.string.main_alarm_mark_all) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(App.ACTION_INTENT_DE_CAM);
				intent.putExtra("type", which);
				sendBroadcast(intent);
			}
		}).show();
	}

	private void showSystemMenu() {
		String[] items = new String[] { getString(R.string.main_alarm_delete_all) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The single item deletes all system messages; this broadcast carries no type.
				sendBroadcast(new Intent(App.ACTION_INTENT_DE_SYS));
			}
		}).show();
	}

	private void showExitDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.common_msg_title)
				.setMessage(R.string.main_exit_msg)
				.setPositiveButton(R.string.lay_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(1);
						finish();
					}
				}).setNeutralButton(R.string.main_logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).setNegativeButton(R.string.common_cancel, null).show();
	}

	private void logout() {
		// Stops the two services that onCreate started, then clears the user session and App state
		// before finishing.
		stopService(new Intent(this, SoftAPService.class));
		stopService(new Intent(this, BindP2PService.class));
		UserInfoHelper.getInstance().clear();
		App.clear();
		finish();
	}

	/**
	 * Loads the devices, then the alarm and system messages, on a worker thread. The camera tab
	 * shows the devices on refresh_device and dismisses the progress dialog there; it is dismissed
	 * here too for when that tab is not shown. Started from a push, the alarm tab is shown only
	 * after App.getMessage has added to the alarm list, because that tab's own first fetch replaces
	 * the list and the two would otherwise race into duplicates.
	 */
	private void loadData() {
		// The return value is not checked, so the load runs whether or not the dialog opened.
		DialogHelper.instance().showProgressDialog(this, false);
		new Thread() {
			@Override
			public void run() {
				UserInfoHelper user = UserInfoHelper.getInstance();
				// The device list is set before refresh_device is sent, so receivers read the new
				// list.
				user.setDeviceList(WebServiceHelper.getInstance().getDeviceList(user.mSession));
				sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
				((App) getApplication()).getMessage(getApplicationContext());
				// The alarm and push broadcasts follow getMessage on this thread, so their
				// receivers find the fetched messages.
				sendBroadcast(new Intent(App.ACTION_INTENT_ALARM));
				sendBroadcast(new Intent(App.ACTION_INTENT_PUSH));
				DialogHelper.instance().dismissProgressDialog();
				if (getIntent().getBooleanExtra("isPush", false)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The tab switch is posted through runOnUiThread because the TabHost
							// is changed from the UI thread.
							mTabHost.setCurrentTabByTag(TAB_ALARM);
						}
					});
				}
			}
		}.start();
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_INTENT_PUSH);
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);
	}

	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	private class Broadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (App.ACTION_INTENT_PUSH.equals(intent.getAction())) {
				// Each push rereads App.getUnReadCount and relabels the alarm tab.
				showUnReadCount();
			}
		}
	}
}
