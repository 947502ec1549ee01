/*
 * Checks the recording calendar. It steps back to a month that fills six grid rows, waits until
 * exactly that month's days are marked as having recordings, then picks the 31st with a start of
 * 08:00 and an end of 09:30. It finally checks the range returned to the caller. marked() and
 * marksTheMonth() read each mark by asking the grid's adapter for a fresh cell view.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCalendarActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static boolean marked(GridView grid, int position) {
		View cell = grid.getAdapter().getView(position, null, grid);
		return cell.findViewById(R.id.img_pic).getVisibility() == View.VISIBLE;
	}

	/** True when every cell of the shown month is marked, and no other. */
	private static boolean marksTheMonth(GridView grid, Calendar month) {
		ListAdapter adapter = grid.getAdapter();
		// Positions before 7 are not compared. From there, every cell must be marked exactly when
		// it falls in the shown month, so days spilling in from the months on either side must
		// stay unmarked.
		for (int position = 7; position < adapter.getCount(); position++) {
			Calendar day = (Calendar) adapter.getItem(position);
			if (marked(grid, position) != (day.get(Calendar.MONTH) == month.get(Calendar.MONTH))) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void marksDaysWithRecordingsAndReturnsThePickedRange() throws Exception {
		Intent intent = new Intent().putExtra("devicecode", "HSY1C0001").putExtra("channelId", 0);
		final Activity activity = Robolectric.buildActivity(VideoCalendarActivity.class, intent).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.video_calendar_grid);
		// Back to a month of 31 days that starts on a Friday or Saturday: it spans six weeks. The
		// stand-in records every hour up to now, so each of its days is marked.
		final Calendar last = Calendar.getInstance();
		// Each click moves the screen one month back, and the Calendar follows it. Setting day 1
		// before stepping avoids clamping, such as a 31st landing on a 30th, and makes DAY_OF_WEEK
		// the weekday of the month's first day.
		do {
			activity.findViewById(R.id.video_calendar_previous).performClick();
			last.set(Calendar.DAY_OF_MONTH, 1);
			last.add(Calendar.MONTH, -1);
		} while (last.getActualMaximum(Calendar.DAY_OF_MONTH) < 31 || last.get(Calendar.DAY_OF_WEEK) < Calendar.FRIDAY);
		// The 31st is set for the header check and for the month comparison in the marks.
		last.set(Calendar.DAY_OF_MONTH, 31);
		assertEquals(String.format("%04d-%02d", last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1),
				((TextView) activity.findViewById(R.id.video_calendar_month)).getText().toString());
		Screens.until("the six-week month's marks", () -> marksTheMonth(grid, last));

		// Scans back from the last cell, past the next month's first days, to the cell of the
		// 31st.
		int lastDay = grid.getAdapter().getCount() - 1;
		while (((Calendar) grid.getAdapter().getItem(lastDay)).get(Calendar.DAY_OF_MONTH) != 31) {
			lastDay--;
		}
		// Only the start hour and the end hour and minute are set. The start minute keeps its
		// initial 0, which the result check expects.
		grid.getAdapter().getView(lastDay, null, grid).findViewById(R.id.btn_backgroud).performClick();
		((NumberPicker) activity.findViewById(R.id.video_calendar_start_hour)).setValue(8);
		((NumberPicker) activity.findViewById(R.id.video_calendar_end_hour)).setValue(9);
		((NumberPicker) activity.findViewById(R.id.video_calendar_end_minute)).setValue(30);
		activity.findViewById(R.id.video_calendar_ok).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(last.get(Calendar.YEAR), result.getIntExtra("year", 0));
		assertEquals(last.get(Calendar.MONTH) + 1, result.getIntExtra("month", 0));
		assertEquals(31, result.getIntExtra("day", 0));
		assertEquals(8, result.getIntExtra("startHour", -1));
		assertEquals(0, result.getIntExtra("startMinute", -1));
		assertEquals(9, result.getIntExtra("endHour", -1));
		assertEquals(30, result.getIntExtra("endMinute", -1));
	}
}
