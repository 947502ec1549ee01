/*
 * Drives the camera manager screen through a firmware update against a test cloud server that is
 * started for each test. The device's isUpdate flag in UserInfoHelper decides whether the update
 * bar shows, and a "refresh_device" broadcast makes the screen check that flag again. The finished
 * update is checked twice: through the toast, and by asking AVPlatformSDK for the device's
 * progress afterwards.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_UpdateDeviceProgress;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_UpdateDeviceProgress;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		AVPlatformSDK.upgradeStep = 100; // download, then upgrade: one poll each
	}

	@After
	public void tearDown() {
		server.stop();
		// upgradeStep is static, so it is put back to 50 after each test; otherwise tests that run
		// later in the same JVM would get the one-poll-per-stage setting.
		AVPlatformSDK.upgradeStep = 50;
	}

	@Test
	public void updateBringsTheFlaggedDeviceToItsNewVersionAndClearsTheBar() throws Exception {
		// the screen opens before the device list says the camera has new firmware
		DeviceInfo flagged = UserInfoHelper.getInstance().getDevice("HSY1C0006");
		// The flag is cleared before the activity is built, so the bar starts hidden and the test
		// can show that the broadcast, not creation, makes it appear.
		flagged.isUpdate = false;
		CameraManagerActivity activity = Robolectric.buildActivity(CameraManagerActivity.class).setup().get();
		final View bar = activity.findViewById(R.id.camera_manager_update);
		assertEquals(View.GONE, bar.getVisibility());
		flagged.isUpdate = true;
		activity.sendBroadcast(new Intent("refresh_device"));
		// Runs the broadcast receiver that was posted on the main looper before the visibility is
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, bar.getVisibility());

		bar.performClick();
		// The bar is disabled as soon as it is tapped, and the wait below ends only when it is
		// both hidden and enabled again, so the whole update has run.
		assertFalse(bar.isEnabled());
		Screens.until("the update to finish", new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.GONE && bar.isEnabled();
			}
		});
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dev_manager_update_finish), ShadowToast.getTextOfLatestToast());
		AVP_IN_UpdateDeviceProgress in = new AVP_IN_UpdateDeviceProgress();
		in.deviceID = "HSY1C0006";
		AVP_OUT_UpdateDeviceProgress out = new AVP_OUT_UpdateDeviceProgress();
		// Reads the SDK's own record of the device, so the new version is checked where the update
		// wrote it and not on the screen.
		AVPlatformSDK.GetUpgradeDeviceProcess(in, out);
		assertEquals("2.420.0000.0.R", out.version);
	}
}
