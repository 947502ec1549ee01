/*
 * Sets up two NumberPickers from an inflated view as zero-padded hour and minute wheels and lets
 * callers preset them. It then turns the picked values into a full date-time string. The pickers
 * hold all the selection state.
 */
package com.mm.android.hsy.wheelview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.mm.android.hsy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The hour (0-23) and minute (0-59) pickers of main_activity_daytime_select_layout.
 * getCustomTime gives the next moment at the picked hour and minute: today while it is still
 * ahead, else tomorrow.
 */
public class WheelMain {
	public int screenheight;
	private final NumberPicker mHour;
	private final NumberPicker mMinute;

	/** hasSelectTime is kept for the callers; the pickers are always shown. */
	public WheelMain(View view, boolean hasSelectTime, Context context) {
		mHour = init((NumberPicker) view.findViewById(R.id.wheel_hour), 23);
		mMinute = init((NumberPicker) view.findViewById(R.id.wheel_minute), 59);
	}

	/** Two-digit values 0..max; the picker's text is not typed into. */
	public static NumberPicker init(NumberPicker picker, int max) {
		String[] values = new String[max + 1];
		for (int i = 0; i <= max; i++) {
			// %02d pads single digits, e.g. 7 shows as "07". There is one label per value, so the
			// array has exactly max+1 entries.
			values[i] = String.format("%02d", i);
		}
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setDisplayedValues(values);
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	public void setTime(int hour, int minute) {
		mHour.setValue(hour);
		mMinute.setValue(minute);
	}

	/** "yyyy-MM-dd HH:mm:ss", seconds 00. */
	public String getCustomTime() {
		Calendar now = Calendar.getInstance();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, mHour.getValue());
		c.set(Calendar.MINUTE, mMinute.getValue());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// E.g. at 14:30:20, picking 14:30 gives 14:30:00 today, which is not after now, so it
		// moves to tomorrow; picking 14:31 stays today. add rolls over month and year ends.
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}
}
