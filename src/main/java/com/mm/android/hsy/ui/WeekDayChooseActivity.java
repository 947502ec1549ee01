/*
 * Lets the user tick days of the week and sends them back as text. onCreate turns the incoming
 * "selectedDays" string into the shared daySelected array. The adapter reads that array to draw
 * each checkbox, and row taps and checkbox taps write back into it. The title's left button then
 * builds the result string from the array and closes the screen.
 */
package com.mm.android.hsy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.util.Utils;

public class WeekDayChooseActivity extends BaseFragmentActivity {
	private WeekDayChooseAdapter mAdapter;
	final private int SELECT_DAYS=100;
	private String weekday[] = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	private String weekdayTransEn[]={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
	private boolean daySelected[]=new boolean[7];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weekday_list_layout);
		this.initTitle();

		String selectedDays = getIntent().getStringExtra(
				"selectedDays");
		// The two shorthand values, every day and working days, become explicit day lists so the
		// token loop below handles all forms alike.
		if (selectedDays.equals("每天")) {
			selectedDays = "周一 周二 周三 周四 周五 周六 周日";
		} else if (selectedDays.equals("工作日")) {
			selectedDays = "周一 周二 周三 周四 周五";
		}

		// Example: "周一 周三" gives two tokens and marks indices 0 and 2. Empty tokens from repeated
		// spaces and "-" tokens are skipped.
		String[] day = selectedDays.trim().split(" ");
		ListView list = (ListView) this.findViewById(R.id.weekday_listView);
		for (int i = 0; i < day.length; i++) {
			if (!day[i].equals("-") && !day[i].equals("")) {
				daySelected[GetWeekDayIndex(day[i], weekday)]=true;
			}
		}
		// The adapter receives the same array object, so its selectedData and daySelected always
		// hold the same values.
		mAdapter = new WeekDayChooseAdapter(this, weekday,daySelected);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CheckBox cb = (CheckBox)view.findViewById(R.id.selected);
				if(cb.isChecked()){
					cb.setChecked(false);
					daySelected[position]=false;
				}else{
					cb.setChecked(true);
					daySelected[position]=true;
				}
			}
		});

	}

	public class WeekDayChooseAdapter extends BaseAdapter {
		String[] listData;
		boolean[] selectedData;
		Context context;
		LayoutInflater mInflater;

		public WeekDayChooseAdapter(Context context, String[] listData,boolean[] selectedData) {
			this.context = context;
			this.listData = listData;
			this.selectedData = selectedData;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listData.length;
		}

		@Override
		public Object getItem(int position) {
			return listData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.weekday_listitem, null);
				holder.weekdayName = (TextView) convertView
						.findViewById(R.id.weekday_name);
				holder.selectedDay = (CheckBox) convertView
						.findViewById(R.id.selected);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			
			// The Chinese name is set first and is replaced by the English abbreviation only in
			// English; the returned string still uses Chinese names.
			holder.weekdayName.setText(listData[position]);
			if (Utils.isEnglishLanguage(WeekDayChooseActivity.this)) {
				holder.weekdayName.setText(weekdayTransEn[position]);
			}
			
			// The state is restored on every bind because recycled rows keep the previous row's
			// check. setChecked does not fire the click listener set next.
			holder.selectedDay.setChecked(selectedData[position]);
			// A new listener is attached on each bind, so the captured position matches the row
			// now shown and not the one the view was first made for.
			holder.selectedDay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckBox cb=(CheckBox)v;
					if(cb.isChecked()){
						daySelected[position]=true;
					}else{
						daySelected[position]=false;
					}
					
				}});

			return convertView;
		}

		class ViewHolder {
			TextView weekdayName;
			CheckBox selectedDay;
		}
	}

	private void initTitle() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String s = "";
				// The result follows Monday-to-Sunday order: Monday and Friday ticked give "周一
				// 周五", and nothing ticked gives an empty string.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (mAdapter.selectedData[i]) {
						s += mAdapter.listData[i] + " ";
					}
				}

				Intent intent = getIntent();
				Bundle b = new Bundle();
				b.putString("selectedString", s.trim());
				intent.putExtras(b);
				setResult(SELECT_DAYS, intent);
				finish();
			}
		});

		TextView ct_text = (TextView) findViewById(R.id.title_center);
		ct_text.setText(R.string.common_title_add_formtted);

	}
	
	/**
	 * Returns the index of the last case-insensitive match, or 0 when none matches.
	 */
	private int GetWeekDayIndex(String whichDay ,String[] weekDay){
		int index = 0;
		for(int i = 0; i<weekDay.length ; i++){
			if(whichDay.equalsIgnoreCase(weekDay[i])){
				index = i;
			}
		}
		
		return index;
	}

}
