/*
 * Checks TimeHandler's schedule arithmetic. A writer stores weekly sections and a one-off scene
 * for a device code, and a second handler loads them back. at() then asks getTimeRecord for the
 * current mode and the seconds until it next changes, at fixed Shanghai wall-clock times. The
 * second test covers a failed load, a malformed scene, a device with no sections and a schedule
 * that covers every hour.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeHandlerTest {

	/**
	 * Fixing the zone makes the parsed strings and the Calendar handed to getTimeRecord agree on
	 * one wall clock, whatever the machine's own zone is.
	 */
	private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

	/** "mode seconds-left" at the given local time. */
	private static String at(TimeHandler th, String time) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(ZONE);
		Calendar now = Calendar.getInstance(ZONE);
		now.setTime(f.parse(time));
		// The mode is read only after getTimeRecord, which sets it for the given time.
		int left = th.getTimeRecord(now);
		return th.currentMode + " " + left;
	}

	/**
	 * Saturday 22:00-02:00 nervous (into Sunday, the next week) and a one-off private scene Saturday
	 * 23:00 to Sunday 01:00, written to the device as the time-section and scene screens do and read
	 * back as the camera tab does. 2024-05-04 and 2024-05-11 are Saturdays.
	 */
	@Test
	public void modeAndSecondsLeftAcrossMidnightAndWeekEnd() throws Exception {
		String code = "SCENE-TEST-1";
		TimeHandler writer = new TimeHandler("127.0.0.1", 9500, code);
		// Day 6 is Saturday, with Sunday as 0. An end before the begin makes the section run past
		// midnight into Sunday, which counts as the next week.
		assertEquals(1, writer.setSections(Arrays.asList(new TimeHandler.Section(new int[] { 6 }, "22:00", "02:00", "nervous"))));
		// Begin and end are swapped in this call, so the scene is refused with 0 before the
		// correct call stores it.
		assertEquals(0, writer.setOnceDeviceScene("127.0.0.1", 9500, code, "2024-05-05 01:00:00", "2024-05-04 23:00:00", "private"));
		assertEquals(1, writer.setOnceDeviceScene("127.0.0.1", 9500, code, "2024-05-04 23:00:00", "2024-05-05 01:00:00", "private"));

		TimeHandler th = new TimeHandler("127.0.0.1", 9500, code);
		assertEquals(1, th.load());
		assertEquals(1, th.isGet);
		assertEquals(1, th.getSections().size());

		// 21:00 is one hour before the 22:00 section starts: 3600 seconds.
		assertEquals("normal 3600", at(th, "2024-05-04 21:00:00"));
		// From 22:30 to the scene's 23:00 start is 1800 seconds. The 3630 below is 30 seconds to
		// midnight plus 3600 to 01:00.
		assertEquals("nervous 1800", at(th, "2024-05-04 22:30:00"));
		// The one-off scene wins over the section, past midnight into Sunday.
		assertEquals("private 3630", at(th, "2024-05-04 23:59:30"));
		// Its end is exclusive: Saturday's section runs on until Sunday 02:00.
		assertEquals("nervous 3600", at(th, "2024-05-05 01:00:00"));
		// Then nothing until next Saturday 22:00: 6 days and 20 hours.
		assertEquals("normal " + (6 * 86400 + 20 * 3600), at(th, "2024-05-05 02:00:00"));
		// A week later only the section is left, running into the Sunday after.
		assertEquals("nervous 9000", at(th, "2024-05-11 23:30:00"));
		// From 01:30 on Sunday to the section's 02:00 end is 1800 seconds.
		assertEquals("nervous 1800", at(th, "2024-05-12 01:30:00"));
	}

	/** Fetch failures leave the mode normal; a schedule that never changes gives a week. */
	@Test
	public void failedFetchAndScheduleWithoutChange() throws Exception {
		TimeHandler none = new TimeHandler("127.0.0.1", 9500, null);
		assertEquals(0, none.load());
		assertEquals("normal", none.getCurrentMode());
		// A section with day 7, outside 0 to 6, and with no begin, end or mode is refused with 0.
		assertEquals(0, new TimeHandler(null, 0, "SCENE-TEST-2").parseScene("{\"sections\":[{\"days\":[7]}]}"));

		TimeHandler fresh = new TimeHandler("127.0.0.1", 9500, "SCENE-TEST-3");
		assertEquals(1, fresh.load());
		// SCENE-TEST-3 is never written, so its scene has no sections and the mode stays normal
		// with NO_CHANGE seconds left.
		assertEquals("normal " + TimeHandler.NO_CHANGE, at(fresh, "2024-05-08 12:00:00"));

		// begin == end is the whole day; every day of the week it never ends.
		TimeHandler always = new TimeHandler(null, 0, "SCENE-TEST-4");
		assertEquals(1, always.parseScene("{\"sections\":[{\"days\":[0,1,2,3,4,5,6],\"begin\":\"08:00\",\"end\":\"08:00\",\"mode\":\"private\"}]}"));
		assertEquals("private " + TimeHandler.NO_CHANGE, at(always, "2024-05-11 23:59:59"));
		assertEquals("private", always.getCurrentMode());
	}
}
