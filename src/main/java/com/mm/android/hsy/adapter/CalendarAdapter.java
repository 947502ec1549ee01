/*
 * Supplies a seven-column month grid to an adapter view: 49 cells, the first seven showing weekday
 * names from R.array.week_short and the rest showing dates from list. The constructor fills list
 * for the current month. changeMonth moves showCalendar by whole months and rebuilds list, and
 * setMarkers maps a per-day string onto the date cells to show an icon. getView reads list,
 * markers and both calendars to pick each cell's text, colour and icon. onClick forwards a tapped
 * cell's grid position to the registered OnClickDateListener.
 */
package com.mm.android.hsy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.hsy.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.core.Arrays;

/**
 * 日历的适配器
 * 
 */
public class CalendarAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * 上月
	 */
	public static final int LASTMONTH = -1;
	/**
	 * 下月
	 */
	public static final int NEXTMONTH = 1;
	/**
	 * 普通字体颜色
	 */
	private String currentMonthColor = "#666666";
	/**
	 * 未当前月的字体颜色
	 */
	private String notCurrentMonthColor = "#dddddd";
	/**
	 * 当天的字体颜色
	 */
	private String currentDayColor = "#ed6d00";
	/**
	 * 格子总数（含星期行）与日期格子数
	 */
	private static final int itemCounts = 49;
	/**
	 * 49 grid cells are 7 weekday-header cells followed by 42 date cells, which is six weeks
	 * starting on the Sunday on or before the 1st.
	 */
	private static final int itemCountsNotWeek = 42;
	/**
	 * 记录数据的一个LIST
	 */
	private List<Calendar> list = new ArrayList<Calendar>();
	/**
	 * 当前日期
	 */
	private Calendar currentCalendar;
	/**
	 * 显示的日期
	 */
	private Calendar showCalendar;
	/**
	 * 一月的第1天为星期几
	 */
	private int week;
	/**
	 * 上下文对象
	 */
	private Context context;
	/**
	 * 回调接口对象
	 */
	private OnClickDateListener listener;
	/**
	 * Weekday labels indexed by header position 0 to 6, so the array needs at least seven entries;
	 * position 0 sits above the column whose week offset is 0, Sunday.
	 */
	private String[] weekNames;
	
	/**
	 * One entry per date cell, in the same order as list; a cell shows its icon only when its
	 * entry equals the character '1'.
	 */
	private int[] markers = new int[itemCountsNotWeek];

	public CalendarAdapter(Context context) {
		weekNames = context.getResources().getStringArray(R.array.week_short);
		this.context = context;
		getDataAtCurrentMonth();// 填充数据
	}
	
	/**
	 * Character k of s describes day k+1 of the shown month, so it is shifted by week into the
	 * grid; cells before the 1st and past the string's end get 0. Example: with the 1st on a
	 * Wednesday, week is 3, and s = "01" sets markers[4] to '1', giving the 2nd an icon.
	 */
	public void setMarkers(String s) {
		// A null or empty string returns early and leaves the previous markers in place.
		if (TextUtils.isEmpty(s)) return;
		char[] c = s.toCharArray();
		for (int i = 0; i < markers.length; ++i) {
			if (i >= week && i - week < c.length) {
				markers[i] = c[i - week];
			} else {
				markers[i] = 0;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 改变月份，然后填充数据
	 * 
	 * @param value
	 */
	public void changeMonth(int value) {
		// The loop below appends, so without clearing first list would grow past 42 and positions
		// would point at stale dates.
		list.clear();
		// Drops the previous month's icons, so setMarkers has to be called again for the new
		// month.
		Arrays.fill(markers, 0);
		// Adding months can land on a clamped day, as 31 January plus one month gives the last day
		// of February; the next line replaces it with the 1st anyway.
		showCalendar.add(Calendar.MONTH, value);
		// 设置为这个月的1号
		showCalendar.set(showCalendar.get(Calendar.YEAR), showCalendar.get(Calendar.MONTH), 1);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so week is 0 to 6: the number of cells from the
		// previous month that precede the 1st.
		week = showCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < itemCountsNotWeek; i++) {
			Calendar date = (Calendar) showCalendar.clone();
			// Example: with the 1st on a Wednesday, week is 3, so i = 0 gives three days before
			// the 1st, i = 3 gives the 1st and i = 41 ends the sixth row.
			date.add(Calendar.DAY_OF_MONTH, i - week);
			list.add(date);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the field itself, so a caller that changes it also changes which month getView
	 * treats as shown.
	 */
	public Calendar getShowCalendar() {
		return showCalendar;
	}

	public Calendar getCurrentCalendar() {
		return currentCalendar;
	}

	/**
	 * 获得现在这个月的日历数据,因为默认是加载当前月份的数据
	 */
	private void getDataAtCurrentMonth() {
		Calendar currentDate = Calendar.getInstance();
		// currentCalendar keeps today for highlighting; showCalendar starts at today's date rather
		// than the 1st until changeMonth resets its day.
		currentCalendar = (Calendar) currentDate.clone();
		showCalendar = (Calendar) currentDate.clone();
		// 设置为这个月的1号
		currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), 1);
		// 1号是星期几，星期日为0
		week = currentDate.get(Calendar.DAY_OF_WEEK) - 1;
		for (int i = 0; i < itemCountsNotWeek; i++) {
			Calendar date = (Calendar) currentDate.clone();
			date.add(Calendar.DAY_OF_MONTH, i - week);
			list.add(date);
		}

	}

	@Override
	public int getCount() {
		return itemCounts;
	}

	@Override
	public Object getItem(int position) {
		// Header cells have no date, so callers get null for positions 0 to 6.
		if(position<7){
			return null;
		}
		return list.get(position-7);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, null);
			holder.dateName = (TextView) convertView.findViewById(R.id.txt_dateName);
			holder.weekName = (TextView) convertView.findViewById(R.id.txt_weekName);
			holder.imgPic = (ImageView) convertView.findViewById(R.id.img_pic);
			holder.backGround = (Button) convertView.findViewById(R.id.btn_backgroud);
			convertView.setTag(holder);
		}
		// The holder is read back from the tag whether the view was just inflated or recycled.
		holder = (ViewHolder) convertView.getTag();
		// A recycled view may have served either kind of cell, so both branches set the visibility
		// of every part.
		if(position<7){
			holder.dateName.setVisibility(View.GONE);
			holder.imgPic.setVisibility(View.GONE);
			holder.weekName.setVisibility(View.VISIBLE);
			holder.weekName.setText(weekNames[position]);
			holder.backGround.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			holder.dateName.setVisibility(View.VISIBLE);
			holder.weekName.setVisibility(View.GONE);
			holder.backGround.setVisibility(View.VISIBLE);
			// The listener receives this grid position, 7 to 48, not the day of the month.
			holder.backGround.setTag(position);
			holder.backGround.setOnClickListener(this);
			if (markers[position - 7] == '1') {
				holder.imgPic.setVisibility(View.VISIBLE);
			} else {
				holder.imgPic.setVisibility(View.GONE);
			}

			// 就是把不是这个月的那些天的背景颜色和其他的区分开来
			int value = list.get(position-7).get(Calendar.DAY_OF_MONTH);
			// Days from the adjacent months get a grey background and pale text and are never
			// highlighted as today, even when today falls among them.
			if (list.get(position-7).get(Calendar.MONTH)!= showCalendar.get(Calendar.MONTH)) {
				convertView.setBackgroundColor(Color.parseColor("#f6f6f6"));
				holder.dateName.setTextColor(Color.parseColor(notCurrentMonthColor));
			} else {					
				// Today is matched by day, month and year, so the same day number in another month
				// or year keeps the normal colour.
				convertView.setBackgroundColor(Color.WHITE);	
				// 当前日期字体颜色
				if(value == currentCalendar.get(Calendar.DAY_OF_MONTH)
						&& list.get(position-7).get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) 
						&& list.get(position-7).get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)){
						holder.dateName.setTextColor(Color.parseColor(currentDayColor));
				} else{
						holder.dateName.setTextColor(Color.parseColor(currentMonthColor));
				}
			}
			holder.dateName.setText(String.valueOf(value));
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView dateName;
		private TextView weekName;
		private ImageView imgPic;
		private Button backGround;
	}

	/**
	 * 提供一个回调的借口
	 * 
	 * 
	 */
	public interface OnClickDateListener {
		public void clickDateItem(int value);
	}

	/**
	 * 设置回调借口的方法
	 */
	public void setOnClickDateListener(OnClickDateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// 回调点击的格子位置
		if (listener != null) {
			// The tag was set as an Integer in getView; with no listener set, taps do nothing.
			listener.clickDateItem(Integer.valueOf(v.getTag().toString()));
		}
	}
}
