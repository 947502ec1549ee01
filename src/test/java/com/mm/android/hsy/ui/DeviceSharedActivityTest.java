/*
 * Tests sharing HSY1C0001 from its detail screen with another account by phone number, then
 * removing the share. The share screen is built from the intent the detail screen starts, and its
 * list starts empty. Each change is checked both in the list and in the guest account's device
 * list, read straight from the service.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSharedActivityTest {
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
	 * Logs in as guest on every call, so the returned map, keyed by device code, reflects the
	 * service's current state.
	 */
	private static Map<String, DeviceInfo> guestDevices() {
		String session = WebServiceHelper.getInstance().login("guest", "guest123", "check").session;
		return WebServiceHelper.getInstance().getDeviceList(session);
	}

	@Test
	public void sharesWithAnotherAccountAndRemovesTheShare() throws Exception {
		CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class,
				new Intent().putExtra("deviceCode", "HSY1C0001")).setup().get();
		detail.findViewById(R.id.cam_detail_device_share_layout).performClick();
		DeviceSharedActivity share = Robolectric.buildActivity(DeviceSharedActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// This screen has the add row, unlike the authorization screen.
		assertEquals(View.VISIBLE, share.findViewById(R.id.device_share_add_layout).getVisibility());
		final ListView list = (ListView) share.findViewById(R.id.device_share_list);
		final View empty = share.findViewById(R.id.device_share_empty);
		// Waits for the empty view, so the initial load has finished before anything is added.
		Screens.until("the shares", () -> empty.getVisibility() == View.VISIBLE);

		Screens.nextTap();
		((EditText) share.findViewById(R.id.device_share_account)).setText("13800000002");
		share.findViewById(R.id.device_share_add).performClick();
		Screens.until("the share", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("guest", ((TextView) row.findViewById(R.id.device_share_name)).getText().toString());
		// On guest's side the device appears with isShareToMe set.
		assertTrue(guestDevices().get("HSY1C0001").isShareToMe);

		Screens.nextTap();
		row.findViewById(R.id.device_share_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.until("the removal", () -> list.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
		// Once the share is removed, the device drops out of guest's list entirely rather than
		// just losing the flag.
		assertFalse(guestDevices().containsKey("HSY1C0001"));
	}
}
