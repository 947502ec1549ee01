/*
 * Tests renaming a device and one of its channels from the camera detail screen, and checks the
 * input rules of the rename screen. The detail screen starts the rename screen; the helper builds
 * that screen from the started intent, fills it in, saves, and returns RESULT_OK to the detail
 * screen. Each new name is checked in three places: the detail screen's text, the device cached in
 * UserInfoHelper, and the device list the web service returns to a fresh login.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CamreaReNameActivityTest {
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

	/** Opens the rename screen the detail screen asked for, saves the name and hands back the result. */
	private static void rename(CameraDetailActivity detail, String name) throws Exception {
		Intent asked = shadowOf(detail).getNextStartedActivity();
		final CamreaReNameActivity rename = Robolectric.buildActivity(CamreaReNameActivity.class, asked).setup().get();
		((EditText) rename.findViewById(R.id.camera_rename_text)).setText(name);
		rename.findViewById(R.id.camera_rename_btn).performClick();
		Screens.until("the rename", () -> rename.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
		shadowOf(detail).receiveResult(asked, Activity.RESULT_OK, null);
		Screens.nextTap();
	}

	/**
	 * Logs in again as demo on its own and looks the device up by code in the returned map, so the
	 * check reads the server's copy rather than the app's cached device.
	 */
	private static DeviceInfo serviceDevice(String code) {
		String session = WebServiceHelper.getInstance().login("demo", "demo123", "check").session;
		return WebServiceHelper.getInstance().getDeviceList(session).get(code);
	}

	@Test
	public void renamesTheDeviceAndAChannel() throws Exception {
		CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class,
				new Intent().putExtra("deviceCode", "HSY4D0002")).setup().get();
		detail.findViewById(R.id.cam_name_layout).performClick();
		rename(detail, "Front shop");
		assertEquals("Front shop", ((TextView) detail.findViewById(R.id.cam_name_edit)).getText().toString());
		assertEquals("Front shop", UserInfoHelper.getInstance().getDevice("HSY4D0002").name);
		assertEquals("Front shop", serviceDevice("HSY4D0002").name);

		detail.findViewById(R.id.cam_detail_device_layout).performClick();
		ListView channels = (ListView) detail.findViewById(R.id.cam_detail_channel_list);
		// Row 1 of the channel list is the second channel, the one checked through channelList[1]
		// below.
		channels.getAdapter().getView(1, null, channels).findViewById(R.id.channel_item).performClick();
		rename(detail, "Till");
		assertEquals("Till", UserInfoHelper.getInstance().getDevice("HSY4D0002").channelList[1].name);
		assertEquals("Till", serviceDevice("HSY4D0002").channelList[1].name);
	}

	@Test
	public void refusesAnEmptyNameAndTakesQuotesOut() throws Exception {
		CamreaReNameActivity rename = Robolectric.buildActivity(CamreaReNameActivity.class,
				new Intent().putExtra("deviceId", "HSY1C0001").putExtra("channelNum", 0)).setup().get();
		EditText name = (EditText) rename.findViewById(R.id.camera_rename_text);
		assertEquals("Living room", name.getText().toString());
		// A name made only of spaces counts as empty: the field gets an error, a toast explains,
		// and the screen stays open.
		name.setText("   ");
		rename.findViewById(R.id.camera_rename_btn).performClick();
		assertNotNull(name.getError());
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());

		name.setText("Hall \"A\" 'B'");
		// The quotes are already gone as soon as the text is set, so they are filtered on input
		// and not when saving.
		assertEquals("Hall A B", name.getText().toString());
		// Nothing was saved, so the service still has the original name.
		assertEquals("Living room", serviceDevice("HSY1C0001").name);
	}
}
