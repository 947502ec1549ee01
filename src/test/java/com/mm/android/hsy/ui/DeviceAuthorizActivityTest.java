/*
 * Tests that the owner can revoke an authorization given to another account, on the authorization
 * screen reached from the camera detail screen. The screen lists one grant for HSY8N0003, and the
 * revoke is confirmed in an alert dialog. The result is checked in three places: the list, the
 * cached isAuthorizeToOther flag, and the guest account's device list on the service.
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
public class DeviceAuthorizActivityTest {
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

	@Test
	public void revokingAnAuthorizationRemovesIt() throws Exception {
		// Precondition from the test data: the device is already authorized to another account.
		assertTrue(UserInfoHelper.getInstance().getDevice("HSY8N0003").isAuthorizeToOther);
		CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class,
				new Intent().putExtra("deviceCode", "HSY8N0003")).setup().get();
		detail.findViewById(R.id.cam_detail_device_authoriz_layout).performClick();
		DeviceAuthorizActivity authoriz = Robolectric.buildActivity(DeviceAuthorizActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// Unlike the share screen, this screen offers no way to add an account.
		assertEquals(View.GONE, authoriz.findViewById(R.id.device_share_add_layout).getVisibility());
		final ListView list = (ListView) authoriz.findViewById(R.id.device_share_list);
		Screens.until("the authorizations", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The name field shows the account name and phone number together, and the phone field
		// lists the granted rights.
		assertEquals("guest  13800000002", ((TextView) row.findViewById(R.id.device_share_name)).getText().toString());
		assertEquals("Live, Playback, Settings", ((TextView) row.findViewById(R.id.device_share_phone)).getText().toString());
		assertEquals("Revoke", ((TextView) row.findViewById(R.id.device_share_delete)).getText().toString());

		Screens.nextTap();
		row.findViewById(R.id.device_share_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final View empty = authoriz.findViewById(R.id.device_share_empty);
		// Waits for both the empty list and the empty-state view, so the screen's refresh after
		// the revoke has run.
		Screens.until("the revocation", () -> list.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
		assertFalse(UserInfoHelper.getInstance().getDevice("HSY8N0003").isAuthorizeToOther);
		// Signs in as guest separately to read that account's devices from the service; the
		// revoked device must be gone.
		String guest = WebServiceHelper.getInstance().login("guest", "guest123", "check").session;
		assertFalse(WebServiceHelper.getInstance().getDeviceList(guest).containsKey("HSY8N0003"));
	}
}
