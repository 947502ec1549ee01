/*
 * Shows a month grid from CalendarAdapter, a picked day and four hour and minute pickers, and
 * returns the chosen day and time range to the caller. The device's DMS address comes from
 * UserInfoHelper. Each time the shown month changes, a worker thread queries that month's
 * recordings and posts a marker string to mHandler tagged with year and month, and the handler
 * applies it only if the grid still shows that month. confirm() requires the end time to be after
 * the start before returning.
 */
package com.mm.android.hsy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.dh.mm.android.avplatformsdk.params.AVP_IN_QueryRecord;
import com.dh.mm.android.avplatformsdk.params.AVP_OUT_QueryRecord;
import com.dh.mm.android.avplatformsdk.params.AVP_Time;
import com.dh.mm.android.avplatformsdk.params.RecordFileInfo;
import com.mm.android.hsy.R;
import com.mm.android.hsy.adapter.CalendarAdapter;
import com.mm.android.hsy.util.Key;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.entity.DeviceInfo;
import com.mm.android.hsy.wheelview.WheelMain;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a day and a start and end time for playback of a channel (extras devicecode, channelId).
 * Days of the shown month that have recordings are marked. Returns RESULT_OK with the util/Key
 * extras (month 1-12).
 */
public class VideoCalendarActivity extends BaseFragmentActivity {
	/**
	 * Message what for a month's markers; arg1 carries the year, arg2 the 0-based month and obj
	 * the marker string.
	 */
	private static final int MARKERS = 100;
	private CalendarAdapter mAdapter;
	private TextView mMonthText;
	private TextView mDayText;
	private NumberPicker mStartHour;
	private NumberPicker mStartMinute;
	private NumberPicker mEndHour;
	private NumberPicker mEndMinute;
	private Calendar mPickDay;
	private String mServer_Addr;
	private int mServer_Port;
	private String mDeviceID;
	private int mChannel;
	private Thread mNetThread;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MARKERS:
				// A month the user has already left is dropped.
				Calendar show = mAdapter.getShowCalendar();
				if (msg.arg1 == show.get(Calendar.YEAR) && msg.arg2 == show.get(Calendar.MONTH)) {
					mAdapter.setMarkers((String) msg.obj);
				}
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_calendar);

		mDeviceID = getIntent().getStringExtra(Key.DEVICECODE);
		mChannel = getIntent().getIntExtra(Key.CHANNELID, 0);
		DeviceInfo info = UserInfoHelper.getInstance().getDevice(mDeviceID);
		// An unknown device leaves the address null and the port 0, and the record query is still
		// made with them.
		if (info != null) {
			mServer_Addr = info.DMSIp;
			mServer_Port = info.DMSPort;
		}
		initUI();
		// The first query is for the month the adapter shows at start.
		loadMarkers();
	}

	protected void onDestroy() {
		cancelThread();
		mHandler.removeMessages(MARKERS);
		super.onDestroy();
	}

	private void initUI() {
		((TextView) findViewById(R.id.title_center)).setText(R.string.calendar_title);
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mMonthText = (TextView) findViewById(R.id.video_calendar_month);
		mDayText = (TextView) findViewById(R.id.video_calendar_day);
		mAdapter = new CalendarAdapter(this);
		mAdapter.setOnClickDateListener(new CalendarAdapter.OnClickDateListener() {
			public void clickDateItem(int value) {
				// Picking a day only records it; the markers don't limit which day may be picked.
				pickDay((Calendar) mAdapter.getItem(value));
			}
		});
		((GridView) findViewById(R.id.video_calendar_grid)).setAdapter(mAdapter);
		findViewById(R.id.video_calendar_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeMonth(CalendarAdapter.LASTMONTH);
			}
		});
		findViewById(R.id.video_calendar_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeMonth(CalendarAdapter.NEXTMONTH);
			}
		});

		// The defaults cover the whole day, 00:00 to 23:59.
		mStartHour = initPicker(R.id.video_calendar_start_hour, 23, 0);
		mStartMinute = initPicker(R.id.video_calendar_start_minute, 59, 0);
		mEndHour = initPicker(R.id.video_calendar_end_hour, 23, 23);
		mEndMinute = initPicker(R.id.video_calendar_end_minute, 59, 59);

		findViewById(R.id.video_calendar_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		showMonth();
		// The adapter's current day is picked at start, so confirm always has an mPickDay.
		pickDay(mAdapter.getCurrentCalendar());
	}

	private NumberPicker initPicker(int id, int max, int value) {
		NumberPicker picker = WheelMain.init((NumberPicker) findViewById(id), max);
		picker.setValue(value);
		return picker;
	}

	private void changeMonth(int value) {
		mAdapter.changeMonth(value);
		showMonth();
		loadMarkers();
	}

	private void showMonth() {
		Calendar show = mAdapter.getShowCalendar();
		// Calendar months are 0-based, hence + 1: month 4 shows as "05".
		mMonthText.setText(String.format("%04d-%02d", show.get(Calendar.YEAR), show.get(Calendar.MONTH) + 1));
	}

	private void pickDay(Calendar day) {
		mPickDay = day;
		mDayText.setText(String.format("%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Queries the device's records for the whole shown month on a worker thread; character k of
	 * the markers is '1' when day k + 1 has a recording.
	 */
	private void loadMarkers() {
		// Cloned and read on the UI thread so later month changes can't alter what this query asks
		// for.
		final Calendar show = (Calendar) mAdapter.getShowCalendar().clone();
		final int year = show.get(Calendar.YEAR);
		final int month = show.get(Calendar.MONTH);
		// Example: a 30-day month queries day 1 00:00:00 to day 30 23:59:59 and builds 30 markers.
		final int days = show.getActualMaximum(Calendar.DAY_OF_MONTH);
		mNetThread = new Thread() {
			public void run() {
				AVP_IN_QueryRecord inParam = new AVP_IN_QueryRecord();
				inParam.serverAddr = mServer_Addr;
				inParam.serverPort = mServer_Port;
				inParam.deviceID = mDeviceID;
				inParam.channelID = mChannel;
				// AVP_Time takes a 1-based month, so month + 1.
				inParam.startTime = new AVP_Time(year, month + 1, 1, 0, 0, 0, 0);
				inParam.endTime = new AVP_Time(year, month + 1, days, 23, 59, 59, 0);
				inParam.timeout = 5000;
				AVP_OUT_QueryRecord outParam = new AVP_OUT_QueryRecord();
				// On failure a toast is shown and no message is sent, so the grid keeps the
				// markers it had.
				if (!AVPlatformSDK.getRecordList(inParam, outParam)) {
					DialogHelper.instance().showToast(VideoCalendarActivity.this, R.string.realplay_failed);
					return;
				}
				char[] markers = new char[days];
				Arrays.fill(markers, '0');
				for (RecordFileInfo info : outParam.recordInfos) {
					// Only a recording that starts in this month marks its day; one running in
					// from the previous month marks nothing.
					if (info.startTime.nYear == year && info.startTime.nMonth == month + 1) {
						markers[info.startTime.nDay - 1] = '1';
					}
				}
				// Tagged with year and month so handleMessage can drop a reply for a month no
				// longer shown.
				mHandler.sendMessage(mHandler.obtainMessage(MARKERS, year, month, new String(markers)));
			}
		};
		mNetThread.start();
	}

	private void confirm() {
		// Compared in minutes of the day: 08:30 is 510, so an end of 08:30 with that start is
		// refused.
		int start = mStartHour.getValue() * 60 + mStartMinute.getValue();
		int end = mEndHour.getValue() * 60 + mEndMinute.getValue();
		if (end <= start) {
			DialogHelper.instance().showToast(this, R.string.calendar_time_error);
			return;
		}
		Intent data = new Intent();
		data.putExtra(Key.YEAR, mPickDay.get(Calendar.YEAR));
		data.putExtra(Key.MONTH, mPickDay.get(Calendar.MONTH) + 1);
		data.putExtra(Key.DAY, mPickDay.get(Calendar.DAY_OF_MONTH));
		data.putExtra(Key.STARTHOUR, mStartHour.getValue());
		data.putExtra(Key.STARTMINUTE, mStartMinute.getValue());
		data.putExtra(Key.ENDHOUR, mEndHour.getValue());
		data.putExtra(Key.ENDMINUTE, mEndMinute.getValue());
		setResult(RESULT_OK, data);
		finish();
	}

	private void cancelThread() {
		if (mNetThread != null) {
			try {
				// Waits only for the most recently started query; onDestroy then removes any
				// MARKERS message already posted.
				mNetThread.join();
				mNetThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
