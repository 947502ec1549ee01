/*
 * Drives the schedule screen end to end against the local cloud. From the camera detail screen it
 * opens the time-section list and adds a Monday and Wednesday 08:30-18:30 nervous section through
 * the edit dialog, the weekday chooser and two time pickers. It then saves and reads the device's
 * stored scene back with a fresh TimeHandler. Each step works on the intent or dialog the previous
 * one left behind, so the order of clicks matters.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class TimeSectionSettingActivity2Test {
	private static final String DEVICE = "HSY8N0003";
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, which tearDown stops, and logs in as the demo user before
		// any screen is built.
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the picker for a begin or end row, sets the given hour with minute 30 and confirms.
	 * The fixed 30 is why the saved times read 08:30 and 18:30.
	 */
	private static void pickTime(Dialog editor, int row, int hour) {
		editor.findViewById(row).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.wheel_hour)).setValue(hour);
		((NumberPicker) picker.findViewById(R.id.wheel_minute)).setValue(30);
		picker.findViewById(R.id.btn_sure).performClick();
	}

	@Test
	public void savesASectionWithTwoDaysAndAMode() throws Exception {
		// Dropping the cached scene first means the final wait can only pass once saving has
		// filled the cache again.
		App.removeDeviceScene(DEVICE);
		CameraDetailActivity detail = Robolectric.buildActivity(CameraDetailActivity.class,
				new Intent().putExtra("deviceCode", DEVICE)).setup().get();
		detail.findViewById(R.id.cam_time_layout).performClick();
		TimeSectionSettingActivity2 screen = Robolectric.buildActivity(TimeSectionSettingActivity2.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		final ListView sections = (ListView) screen.findViewById(R.id.time_section_list);
		final View empty = screen.findViewById(R.id.time_section_empty);
		// The sections already stored for the device are counted first, so the test holds whatever
		// earlier runs saved, and the new section must come after them.
		TimeHandler earlier = new TimeHandler(null, 0, DEVICE);
		earlier.load();
		final int before = earlier.getSections().size();
		Screens.until("the schedule", () -> sections.getAdapter().getCount() == before
				&& empty.getVisibility() == (before == 0 ? View.VISIBLE : View.GONE));

		screen.findViewById(R.id.title_right).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		editor.findViewById(R.id.time_section_edit_days_layout).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivity();
		WeekDayChooseActivity week = Robolectric.buildActivity(WeekDayChooseActivity.class, asked).setup().get();
		ListView days = (ListView) week.findViewById(R.id.weekday_listView);
		// Positions 0 and 2 of the weekday list are Monday and Wednesday, saved as days 1 and 3
		// since Sunday is 0.
		days.performItemClick(days.getAdapter().getView(0, null, days), 0, 0);
		days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);
		week.findViewById(R.id.title_left).performClick();
		// The chooser finishes with result code 100 when its back button is pressed. Its result
		// intent is then handed to the screen by hand, because Robolectric does not deliver it.
		assertEquals(100, shadowOf(week).getResultCode());
		shadowOf(screen).receiveResult(asked, 100, shadowOf(week).getResultIntent());
		assertEquals("Mon Wed", ((TextView) editor.findViewById(R.id.time_section_edit_days)).getText().toString());
		pickTime(editor, R.id.time_section_edit_begin_layout, 8);
		pickTime(editor, R.id.time_section_edit_end_layout, 18);
		editor.findViewById(R.id.time_section_mode_nervous).performClick();
		editor.findViewById(R.id.time_section_edit_ok).performClick();
		assertEquals(before + 1, sections.getAdapter().getCount());

		Screens.nextTap();
		screen.findViewById(R.id.time_section_save).performClick();
		Screens.until("the save", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		DeviceInfo device = UserInfoHelper.getInstance().getDevice(DEVICE);
		// Reading through the device's DMSIp and DMSPort checks the scene where other screens
		// would read it, not just what this screen holds.
		TimeHandler read = new TimeHandler(device.DMSIp, device.DMSPort, DEVICE);
		assertEquals(1, read.load());
		List<TimeHandler.Section> saved = read.getSections();
		// The new section is appended, so it is the last one read back.
		TimeHandler.Section section = saved.get(saved.size() - 1);
		assertArrayEquals(new int[] { 1, 3 }, section.days);
		assertEquals("08:30", section.begin);
		assertEquals("18:30", section.end);
		assertEquals(TimeHandler.MODE_NERVOUS, section.mode);
		Screens.until("the scene cache", () -> App.getDeviceScene(DEVICE) != null
				&& App.getDeviceScene(DEVICE).getSections().size() == saved.size());
	}
}
