/*
 * Exercises the camera Wi-Fi screen for HSY1C0007 while signed in as guest: the network list, the
 * on/off control, and joining a secured network through the password dialog. Each step's effect is
 * checked both on the screen and in the device's Wi-Fi JSON, read back through
 * AVPlatformSDK.getWifiInfo. The second test holds the AVPlatformSDK class lock from another
 * thread to show that the screen's whole lifecycle can finish while the SDK is busy.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_GetWifiInfo;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_GetWifiInfo;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.widget.WifiPdDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CameraWifiActivityTest {
	private static final String DEVICE = "HSY1C0007";
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("guest", "guest123");
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the device-side Wi-Fi state as JSON; the assertTrue fails the test at once if the SDK
	 * call returns false.
	 */
	private static JSONObject camera() throws Exception {
		AVP_IN_GetWifiInfo in = new AVP_IN_GetWifiInfo();
		in.deviceID = DEVICE;
		AVP_OUT_GetWifiInfo out = new AVP_OUT_GetWifiInfo();
		assertTrue(AVPlatformSDK.getWifiInfo(in, out));
		return new JSONObject(out.jsonContent);
	}

	/**
	 * Builds a fresh row from the adapter with no view to recycle, so the text comes from the
	 * adapter's current data and not from whatever row the ListView last laid out.
	 */
	private static String name(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.search_item_text)).getText().toString();
	}

	/**
	 * A network counts as connected when its row shows the state indicator.
	 */
	private static boolean connected(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return row.findViewById(R.id.search_item_state).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsNetworksSwitchesOffAndOnAndConnectsWithAPassword() throws Exception {
		final CameraWifiActivity wifi = Robolectric.buildActivity(CameraWifiActivity.class,
				new Intent().putExtra("deviceCode", DEVICE)).setup().get();
		final View control = wifi.findViewById(R.id.cam_wifi);
		final ListView list = (ListView) wifi.findViewById(R.id.cam_wifi_result);
		Screens.until("the networks", () -> list.getAdapter().getCount() == 4);
		// A selected control means Wi-Fi starts switched on, and row 0 is the network the device
		// is already linked to.
		assertTrue(control.isSelected());
		assertEquals("HomeNet", name(list, 0));
		assertTrue(connected(list, 0));

		Screens.nextTap();
		control.performClick();
		// Waits on the device's own "Enable" flag rather than on the screen, so the switch-off is
		// known to have reached the SDK.
		Screens.until("Wi-Fi off", () -> !camera().getBoolean("Enable"));
		assertEquals(View.GONE, wifi.findViewById(R.id.cam_wifi_layout).getVisibility());

		Screens.nextTap();
		control.performClick();
		// Also waits for the control to be enabled again, so the next step does not begin while
		// the switch is still busy.
		Screens.until("Wi-Fi on", () -> camera().getBoolean("Enable") && control.isEnabled());
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.cam_wifi_layout).getVisibility());

		Screens.nextTap();
		list.performItemClick(null, 1, 1);
		// Tapping a secured network starts the password dialog as a separate activity. The test
		// builds the dialog from that intent and then hands its result back with receiveResult,
		// because the two separately built activities are not linked to each other.
		Intent asked = shadowOf(wifi).getNextStartedActivity();
		WifiPdDialog dialog = Robolectric.buildActivity(WifiPdDialog.class, asked).setup().get();
		((EditText) dialog.findViewById(R.id.wifi_pd_password)).setText("office5678");
		dialog.findViewById(R.id.wifi_pd_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		shadowOf(wifi).receiveResult(asked, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		Screens.until("the connection", () -> "Wi-Fi set".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Office-5G", name(list, 1));
		assertTrue(connected(list, 1));
		assertFalse(connected(list, 0));
		// The second entry of the device's WLan array must now carry LinkStatus "2", which
		// confirms that the join reached the device.
		assertEquals("2", camera().getJSONArray("WLan").getJSONObject(1).getString("LinkStatus"));
	}

	@Test
	public void leavingWhileTheDeviceIsSlowToAnswerDoesNotWaitForIt() throws Exception {
		// slow tells the test that the other thread holds the lock; left tells that thread that
		// the activity has been torn down.
		final CountDownLatch slow = new CountDownLatch(1), left = new CountDownLatch(1);
		final boolean[] leftInTime = new boolean[1];
		// Holds the AVPlatformSDK class monitor for up to 5 seconds. Any code that synchronizes on
		// that class blocks meanwhile, as it would behind a device that is slow to answer.
		Thread device = new Thread(() -> {
			synchronized (AVPlatformSDK.class) {
				slow.countDown();
				try {
					leftInTime[0] = left.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		device.start();
		// Waits until the lock is taken, so the activity is certainly created and destroyed while
		// the SDK is blocked.
		slow.await();
		Robolectric.buildActivity(CameraWifiActivity.class, new Intent().putExtra("deviceCode", DEVICE))
				.setup().pause().stop().destroy();
		left.countDown();
		device.join();
		// leftInTime is true only if destroy returned and left was counted down before the
		// 5-second await timed out. A lifecycle that waited for the lock could not finish until
		// the timeout, which would leave it false.
		assertTrue(leftInTime[0]);
	}
}
