/*
 * Tests the main tab screen: how the camera tab loads a brand-new account's devices, the title
 * button, opening on the alarm tab for a push, and what the back key does. App.clear runs before
 * each server start because the tests read App's edit mode, unread count and alarm list. start()
 * waits for the alarm tab's label to show the demo account's unread count, which marks the end of
 * the main screen's loading. The back-key tests depend on order: edit mode is left first, and only
 * otherwise does a dialog offer exit or log out.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.service.BindP2PService;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.RegisterData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		App.clear();
		server = TestCloud.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the main screen with the signed-in demo account and waits until its loading is done. */
	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting on the label, not just on setup, keeps later assertions from racing the
		// background load.
		Screens.until("the unread count on the alarm tab", () -> alarmTab(main).equals("Alarms (8)"));
		return main;
	}

	/**
	 * Reads the text of the tab indicator view registered under the "alarm" tag.
	 */
	private static String alarmTab(MainActivity main) {
		return ((TextView) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("alarm")).getIndicatorAsView()).getText()
				.toString();
	}

	@Test
	public void loadsANewAccountsDevicesIntoTheCameraTab() throws Exception {
		final WebServiceHelper service = WebServiceHelper.getInstance();
		RegisterData data = new RegisterData();
		data.userName = "newcomer";
		data.password = "newcomer1";
		data.phoneNumber = "13900000009";
		// The auth code comes from TestCloud.smsCode, which is given the number and the call that
		// requests the code.
		data.authCode = TestCloud.smsCode(data.phoneNumber, () -> service.getRegisterAuthCode(data.phoneNumber));
		// register returns 1 on success.
		assertEquals(1, service.register(data));
		// The cached account is cleared and the new session is set by hand, so the screens below
		// load newcomer's data instead of any earlier sign-in.
		UserInfoHelper.getInstance().clear();
		String session = service.login("newcomer", "newcomer1", "test-phone").session;
		UserInfoHelper.getInstance().mSession = session;

		// The tab host creates the shown tab as it adds it, before the main screen starts loading.
		TabCameraActivity camera = Robolectric.buildActivity(TabCameraActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Confirms that the tab host's camera tab is TabCameraActivity, the class built above.
		assertEquals(TabCameraActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getSpecByTag("camera"))
				.getContentAsIntent().getComponent().getClassName());
		// No camera yet: the tab offers to add one and how
		Screens.until("the empty device list", () -> camera.findViewById(R.id.tabcamera_progressbar).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_null_layout).getVisibility());
		camera.findViewById(R.id.camera_null_add).performClick();
		assertEquals(CameraAddActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		camera.findViewById(R.id.camera_add_how).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

		// Devices are added on the service only; the screen learns of them only from the next
		// load.
		assertEquals(1, service.addDevice(session, "HSY1C0008"));
		assertEquals(1, service.addDevice(session, "HSY4D0009"));
		Screens.nextTap();
		// A second main screen starts another load, and the existing camera tab picks it up.
		Robolectric.buildActivity(MainActivity.class).setup();
		Gallery devices = (Gallery) camera.findViewById(R.id.camera_device_info_gallery);
		Screens.until("the two devices", () -> devices.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_content).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.camera_null_layout).getVisibility());
		// Each gallery page shows a device's model name.
		assertEquals("HSY-C10W", name(devices, 0));
		assertEquals("HSY-DVR04", name(devices, 1));
	}

	private static String name(Gallery devices, int position) {
		return ((TextView) devices.getAdapter().getView(position, null, devices).findViewById(R.id.camera_device_name))
				.getText().toString();
	}

	@Test
	public void cameraTabTitleButtonOpensTheCameraManager() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		// With no tab switched, the title's right button starts the camera manager.
		main.findViewById(R.id.title_right).performClick();
		assertEquals(CameraManagerActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsTheAlarmTabForAPush() throws Exception {
		TestCloud.login("demo", "demo123");
		// The isPush extra makes the screen switch to the alarm tab and set that tab's title.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isPush", true))
				.setup().get();
		Screens.until("the alarm tab", () -> "alarm".equals(main.getTabHost().getCurrentTabTag()));
		assertEquals("Alarms", ((TextView) main.findViewById(R.id.title_center)).getText().toString());
	}

	@Test
	public void backLeavesEditModeFirst() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		App.EDIT_MODE = true;
		// With edit mode on, back only switches it off and sends App.ACTION_INTENT_EDIT_MODE as
		// the latest broadcast; the screen stays open.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(App.EDIT_MODE);
		assertFalse(main.isFinishing());
		List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
		assertEquals(App.ACTION_INTENT_EDIT_MODE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void exitReturnsOne() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With edit mode off, back shows an alert. The positive button exits, and idling the
		// looper lets the finish run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		// Exit is reported to the caller with result code 1.
		assertEquals(1, shadowOf(main).getResultCode());
	}

	@Test
	public void logOutClearsTheSession() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The neutral button logs out: the result code is 0, and the session, device list, unread
		// count and alarms are all cleared.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertEquals(0, shadowOf(main).getResultCode());
		assertNull(UserInfoHelper.getInstance().mSession);
		assertNull(UserInfoHelper.getInstance().getDeviceList());
		assertEquals(0, App.getUnReadCount());
		assertTrue(App.getAlarmList().isEmpty());
		// Both background services are stopped, SoftAPService first; getNextStoppedService returns
		// them in the order they were stopped.
		assertEquals(SoftAPService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(BindP2PService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
