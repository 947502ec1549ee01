/*
 * Runs the playback screen over yesterday's 08:19-09:01 with the AVPlatformSDK under stubs, whose
 * player reports a position once per playTickMillis. The test answers the calendar request with
 * that range and checks the clips drawn on the seek bar. It also checks that the thumb only ever
 * visits recorded seconds. It then replays, seeks by touch past the records and onto the last
 * record's final second, and picks the range again. playTickMillis is changed between phases so
 * each one runs fast or slow enough to observe.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.widget.ClipRect;
import com.mm.android.hsy.widget.DateSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayBackActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		Screens.nextTap();
		// Two milliseconds per played second lets the first pass through the range finish quickly.
		// tearDown puts back 1000 because the field is static and shared with later tests.
		AVPlatformSDK.playTickMillis = 2;
	}

	@After
	public void tearDown() {
		AVPlatformSDK.playTickMillis = 1000;
		server.stop();
	}

	@Test
	public void playsThePickedRangeOverTheRecordsAndFollowsThePosition() throws Exception {
		Intent intent = new Intent().putExtra("deviceId", "HSY8N0003").putExtra("num", 2);
		ActivityController<VideoPlayBackActivity> controller = Robolectric.buildActivity(VideoPlayBackActivity.class, intent).setup();
		VideoPlayBackActivity activity = controller.get();
		activity.findViewById(R.id.title_right).performClick();
		// The calendar activity is never really started. Its intent is checked here and answered
		// below with receiveResult.
		ShadowActivity.IntentForResult calendar = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VideoCalendarActivity.class.getName(), calendar.intent.getComponent().getClassName());
		assertEquals("HSY8N0003", calendar.intent.getStringExtra("devicecode"));
		assertEquals(2, calendar.intent.getIntExtra("channelId", -1));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Intent range = new Intent().putExtra("year", yesterday.get(Calendar.YEAR))
				.putExtra("month", yesterday.get(Calendar.MONTH) + 1).putExtra("day", yesterday.get(Calendar.DAY_OF_MONTH))
				.putExtra("startHour", 8).putExtra("startMinute", 19).putExtra("endHour", 9).putExtra("endMinute", 1);
		shadowOf(activity).receiveResult(calendar.intent, Activity.RESULT_OK, range);

		// The records in range: 08:19-08:20 (alarm clip) and 09:00-09:01 (motion clip), in seconds from midnight.
		final DateSeekBar seekBar = (DateSeekBar) activity.findViewById(R.id.video_pd_seekbar);
		final List<String> clips = new ArrayList<String>();
		final List<Long> positions = new ArrayList<Long>();
		Screens.until("the second record", () -> {
			// mClips is private, so it is read by reflection. It is copied only once, on the first
			// pass where the seek bar already has it.
			ArrayList<ClipRect> rects = ReflectionHelpers.getField(seekBar, "mClips");
			if (clips.isEmpty() && rects != null) {
				for (ClipRect rect : rects) {
					clips.add(rect.start + "-" + rect.end);
				}
			}
			positions.add(seekBar.getProgress());
			return seekBar.getProgress() >= 9 * 3600;
		});
		// Each hour the AVPlatformSDK under stubs records [:00,:10) motion and [:10,:20) alarm.
		// Cut to 08:19-09:01, that leaves 08:19-08:20 of the alarm clip (8 * 3600 + 19 * 60 =
		// 29940) and 09:00-09:01 of the motion clip (9 * 3600 = 32400).
		assertEquals("[29940-30000, 32400-32460]", clips.toString());
		for (long position : positions) {
			// 0 is allowed for the thumb before any position arrives. At 08:20 the player's
			// nextRecorded sees 1200 seconds into the hour, which is not below 2 * 600, so it
			// jumps straight to 09:00, and nothing between the records may appear.
			if (position != 0 && (position < 29940 || position > 30000 && position < 32400 || position > 32460)) {
				throw new AssertionError("position off the records: " + position);
			}
		}
		// Reaching the last record's end closes the stream.
		final TextView control = (TextView) activity.findViewById(R.id.video_pd_menu_control);
		Screens.until("the end of the range", () -> "Play".equals(control.getText().toString()));
		// Play reopens the range; a touch on the seek bar past the records then plays the last one.
		AVPlatformSDK.playTickMillis = 1000;
		// The tap does not wait for the open (here held up on the device list) on the UI thread.
		synchronized (UserInfoHelper.getInstance().getDeviceList()) {
			control.performClick();
			assertNull(ReflectionHelpers.getField(activity, "mPlayBackHandle"));
		}
		Screens.until("the replay", () -> activity.getString(R.string.video_menu_pause).equals(control.getText().toString()));
		long now = SystemClock.uptimeMillis();
		// The bar spans a whole day, so one pixel inside its right edge is near midnight, well
		// past both records.
		float x = seekBar.getWidth() - 1, y = seekBar.getHeight() / 2f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		// the touch puts the thumb at the bar's end; the reopened stream moves it onto the last record
		Screens.until("the last record to play", () -> seekBar.getProgress() >= 32400 && seekBar.getProgress() <= 32460);
		// A touch on the last record's last second: nothing is left to play there, so the reopen
		// fails; the range picked again then plays with the thumb following, and no close fails.
		float left = ReflectionHelpers.callInstanceMethod(seekBar, "left"), right = ReflectionHelpers.callInstanceMethod(seekBar, "right");
		// Between left() and right() the bar covers 86400 seconds. Aiming half a second past 32460
		// lands the touch on that second, as the next assertion checks.
		x = left + (right - left) * 32460.5f / 86400;
		now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(32460, seekBar.getProgress());
		// Reopening from 32460 to the range end of 32460 leaves no time to play, and openPlayBack
		// refuses a start that is not before its end. The test waits for that dialog to close.
		Screens.until("the failed reopen", () -> !ShadowDialog.getLatestDialog().isShowing());
		Screens.nextTap();
		// At 20 ms per played second, the 60 seconds of the first record take about 1.2 s, slow
		// enough for the thumb to be caught there.
		AVPlatformSDK.playTickMillis = 20;
		activity.findViewById(R.id.title_right).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, range);
		Screens.until("the thumb on the first record", () -> seekBar.getProgress() >= 29940 && seekBar.getProgress() <= 30000);
		assertNotEquals(activity.getString(R.string.vpba_close_fail), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
