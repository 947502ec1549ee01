/*
 * Covers CameraDetailActivity against the local service, signed in as demo: the device fields and
 * channel list, and deleting a device. delete opens the screen, confirms in the dialog, waits for
 * the screen to close and checks the local list; listed then signs in again on its own to check
 * the service's list for a given user.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CameraDetailActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The screen finds its device by the deviceCode extra; setup runs create, start and resume.
	 */
	private static CameraDetailActivity open(String deviceCode) {
		return Robolectric.buildActivity(CameraDetailActivity.class, new Intent().putExtra("deviceCode", deviceCode)).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void showsModelSerialVersionAndChannels() {
		CameraDetailActivity detail = open("HSY4D0002");
		View screen = detail.getWindow().getDecorView();
		// These values are the service's seeded data for this device.
		assertEquals("Shop DVR", text(screen, R.id.cam_name_edit));
		assertEquals("HSY-DVR04", text(screen, R.id.cam_type_edit));
		assertEquals("HSY4D0002", text(screen, R.id.cam_serial_edit));
		assertEquals("3.200.0001.1.R", text(screen, R.id.cam_version_edit));
		assertEquals("4 channels", text(screen, R.id.cam_detail_channel_name));

		// Tapping the device row shows the channel list.
		detail.findViewById(R.id.cam_detail_device_layout).performClick();
		ListView channels = (ListView) detail.findViewById(R.id.cam_detail_channel_list);
		assertEquals(View.VISIBLE, channels.getVisibility());
		assertEquals(4, channels.getAdapter().getCount());
		assertEquals("Channel 3", text(channels.getAdapter().getView(2, null, channels), R.id.cam_channel_name));
	}

	/** Deletes the device with the title's delete button; the screen closes and the device leaves the user's list. */
	private static void delete(String deviceCode) throws Exception {
		final CameraDetailActivity detail = open(deviceCode);
		detail.findViewById(R.id.title_right).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes off the test thread, so the test polls until the screen closes.
		Screens.until("the delete", () -> detail.isFinishing());
		assertNull(UserInfoHelper.getInstance().getDevice(deviceCode));
	}

	private static boolean listed(String user, String password, String deviceCode) {
		// A separate sign-in with its own session checks the service directly and leaves
		// UserInfoHelper as it was.
		String session = WebServiceHelper.getInstance().login(user, password, "check").session;
		return WebServiceHelper.getInstance().getDeviceList(session).containsKey(deviceCode);
	}

	@Test
	public void deletingASharedDeviceClearsItsSharesThenTheDevice() throws Exception {
		assertTrue(UserInfoHelper.getInstance().getDevice("HSY4D0002").isShareToOther);
		delete("HSY4D0002");
		assertFalse(listed("demo", "demo123", "HSY4D0002"));
		// Deleting a shared device removes it for the user it was shared with as well.
		assertFalse(listed("guest", "guest123", "HSY4D0002"));
	}

	@Test
	public void removingADeviceAuthorizedToTheUserLeavesItWithItsOwner() throws Exception {
		// Signing in again replaces the demo user's data in UserInfoHelper with the guest's.
		TestCloud.login("guest", "guest123");
		assertTrue(UserInfoHelper.getInstance().getDevice("HSY8N0003").isAuthorizeToMe);
		delete("HSY8N0003");
		assertFalse(listed("guest", "guest123", "HSY8N0003"));
		// Removing a device that was only authorized to the guest leaves it with its owner.
		assertTrue(listed("demo", "demo123", "HSY8N0003"));
	}
}
