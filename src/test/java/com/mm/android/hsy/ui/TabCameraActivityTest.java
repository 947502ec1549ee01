/*
 * Drives TabCameraActivity with the demo account's devices against a local test service and the
 * SDK's stored state. open() builds the tab and sends the device broadcast that fills the
 * galleries; select() sends the item-click broadcast that switches the channel gallery to one
 * device. The tests cover channel counts, setting a one-off private scene with its countdown and
 * the refused preview, a shared device without rights next to an own device, and arming an older
 * device. Some tests replace UserInfoHelper's device list before open(), so the tab shows just
 * those devices.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/** The camera tab with the demo account's six devices, listed as MainActivity's refresh_device makes it. */
@RunWith(RobolectricTestRunner.class)
public class TabCameraActivityTest {
	private CloudServer server;
	private ActivityController<TabCameraActivity> controller;
	private TabCameraActivity tab;

	@Before
	public void setUp() throws Exception {
		// Runs before the service starts and the login, so the tab starts from the fresh login's
		// devices.
		App.clear();
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	private void open() {
		controller = Robolectric.buildActivity(TabCameraActivity.class).setup();
		tab = controller.get();
		// The tab loads its devices when this broadcast arrives, and the idle looper delivers it.
		tab.sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
		ShadowLooper.idleMainLooper();
	}

	private void select(String deviceCode) {
		tab.sendBroadcast(new Intent(App.ACTION_INTENT_ITEM_CLICK).putExtra("deviceCode", deviceCode));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A new view is built from the adapter for each call, so it shows the data as of now.
	 */
	private View row(int id, int position) {
		Gallery gallery = (Gallery) tab.findViewById(id);
		return gallery.getAdapter().getView(position, null, gallery);
	}

	private String scene() {
		return ((TextView) tab.findViewById(R.id.device_mode_time)).getText().toString();
	}

	private static int secondsLeft(String text) {
		// Example: "0天2小时0分5秒" gives ((0 × 24 + 2) × 60 + 0) × 60 + 5 = 7205 seconds; any other
		// text fails the assert.
		Matcher m = Pattern.compile("Time left in this mode: (\\d+)天(\\d+)小时(\\d+)分(\\d+)秒").matcher(text);
		assertTrue(text, m.matches());
		return ((Integer.parseInt(m.group(1)) * 24 + Integer.parseInt(m.group(2))) * 60
				+ Integer.parseInt(m.group(3))) * 60 + Integer.parseInt(m.group(4));
	}

	@Test
	public void showsEachDevicesChannels() {
		open();
		assertEquals(6, ((Gallery) tab.findViewById(R.id.camera_device_info_gallery)).getAdapter().getCount());
		Gallery channels = (Gallery) tab.findViewById(R.id.camera_gallery);
		LinearLayout indicator = (LinearLayout) tab.findViewById(R.id.camera_slide_dot);
		// The first device has a single channel.
		assertEquals(1, channels.getAdapter().getCount());
		assertEquals("Living room", ((TextView) row(R.id.camera_gallery, 0).findViewById(R.id.camera_name)).getText());
		select("HSY4D0002");
		assertEquals(4, channels.getAdapter().getCount());
		assertEquals("Channel 4", ((TextView) row(R.id.camera_gallery, 3).findViewById(R.id.camera_name)).getText());
		assertEquals(4, indicator.getChildCount());
		select("HSY8N0003");
		assertEquals(8, channels.getAdapter().getCount());
		// With eight channels the indicator's first child is a "1/8" counter.
		assertEquals("1/8", ((TextView) indicator.getChildAt(0)).getText());
	}

	@Test
	public void setsAOneOffPrivateSceneThenRefusesPreview() throws Exception {
		// Sets the device's scene with no sections before the tab opens, so the tab shows that one
		// state for all periods.
		AVPlatformSDK.setDeviceScene(null, 0, "HSY1C0001", "{\"sections\":[]}");
		open();
		Screens.until("the device's scene", () -> scene().equals(tab.getString(R.string.tca_all_period_is_this_status)));
		final boolean[] loaded = {false};
		// Records when the tab's scene broadcast arrives, which is when the new scene has been
		// loaded.
		tab.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded[0] = true;
			}
		}, new IntentFilter(App.ACTION_INTENT_DEVICE_SCENE));
		row(R.id.camera_device_info_gallery, 0).findViewById(R.id.device_mode_private).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Two hours from the current hour, wrapped at midnight: at 23 it gives 1.
		int inTwoHours = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		((NumberPicker) picker.findViewById(R.id.wheel_hour)).setValue(inTwoHours);
		picker.findViewById(R.id.btn_sure).performClick();
		// the first tap after the tab has the new scene, before the countdown's first tick
		Screens.until("the tab to load the scene", () -> loaded[0]);
		// The first tap after the scene is loaded, before any countdown tick, is refused.
		row(R.id.camera_gallery, 0).findViewById(R.id.camera_preview).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(tab.getString(R.string.cannot_watch_video_in_private_period), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tab).getNextStartedActivity());
		// The SDK now has the private mode stored for the device.
		assertTrue(AVPlatformSDK.getDeviceScene(null, 0, "HSY1C0001").contains("\"mode\":\"private\""));
		Screens.until("the countdown", () -> scene().startsWith("Time left"));
		int first = secondsLeft(scene());
		// With the end hour two hours on, more than an hour is left.
		assertTrue(first > 3600);
		// Waits for the countdown to tick down at least once.
		Screens.until("the next second", () -> secondsLeft(scene()) < first);

		// the device leaves the list while the picker is open: the set fails and says so
		row(R.id.camera_device_info_gallery, 0).findViewById(R.id.device_mode_private).performClick();
		picker = ShadowAlertDialog.getLatestAlertDialog();
		// The empty device list plus the broadcast take the device out of the tab while the picker
		// is still open.
		UserInfoHelper.getInstance().setDeviceList(new HashMap<String, DeviceInfo>());
		tab.sendBroadcast(new Intent(App.ACTION_INTENT_DEVICE));
		ShadowLooper.idleMainLooper();
		Screens.nextTap();
		picker.findViewById(R.id.btn_sure).performClick();
		// The set request fails: its progress dialog closes and the failure toast follows.
		Screens.until("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		Screens.toast(tab.getString(R.string.tca_set_failed));
	}

	@Test
	public void sharedDeviceWithoutRightsRefusesVideoAndHidesTheSceneNextToAnOwnDevice() throws Exception {
		TestCloud.login("guest", "guest123");
		UserInfoHelper user = UserInfoHelper.getInstance();
		// LinkedHashMap keeps the shared device first and the guest's own device second.
		Map<String, DeviceInfo> two = new LinkedHashMap<String, DeviceInfo>();
		two.put("HSY4D0002", user.getDevice("HSY4D0002"));
		two.put("HSY1C0007", user.getDevice("HSY1C0007"));
		// No shareFunction means no rights on the shared device.
		two.get("HSY4D0002").shareFunction = null;
		user.setDeviceList(two);
		open();
		// The scene text moves on from the "getting config" message once the shared device's
		// answer has been handled.
		Screens.until("the shared device's scene", () -> !scene().equals(tab.getString(R.string.common_msg_get_cfg)));
		row(R.id.camera_device_info_gallery, 1);
		assertEquals(View.GONE, tab.findViewById(R.id.device_mode_time).getVisibility());
		View channel = row(R.id.camera_gallery, 0);
		channel.findViewById(R.id.camera_preview).performClick();
		channel.findViewById(R.id.camera_playback).performClick();
		ShadowLooper.idleMainLooper();
		// Both preview and playback are refused with the no-permission toast, and no screen
		// starts.
		assertEquals(tab.getString(R.string.common_msg_no_permission), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void opensAndArmsAnOldVersionDeviceShownFirst() throws Exception {
		UserInfoHelper user = UserInfoHelper.getInstance();
		Map<String, DeviceInfo> only = new HashMap<String, DeviceInfo>();
		only.put("HSY1C0005", user.getDevice("HSY1C0005"));
		// Only HSY1C0005 is listed, so it is the first device shown.
		user.setDeviceList(only);
		open();
		row(R.id.camera_gallery, 0).findViewById(R.id.camera_preview).performClick();
		assertEquals(VideoPreviewActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		View device = row(R.id.camera_device_info_gallery, 0);
		// This device shows the arm controls in place of the scene controls.
		assertEquals(View.VISIBLE, device.findViewById(R.id.defend_layout).getVisibility());
		assertEquals(View.GONE, device.findViewById(R.id.scene_layout).getVisibility());
		Screens.nextTap();
		device.findViewById(R.id.device_defend_on).performClick();
		// Arming goes through the SDK, with channel -1 for the device.
		Screens.until("the camera to arm", () -> AVPlatformSDK.isDefenderOn("HSY1C0005", -1));
		String armed = tab.getString(R.string.alarm_open_success);
		Screens.until("the toast", () -> armed.equals(ShadowToast.getTextOfLatestToast()));
		// The device info also records the armed state.
		assertTrue(UserInfoHelper.getInstance().getDevice("HSY1C0005").isDefinded);
	}
}
