/*
 * On start, a worker thread loads the schedule through a TimeHandler built from the IP, Port and
 * DeviceCode extras; until that succeeds (isGet 1), the add and Save buttons do nothing. mSections
 * is the list the adapter shows: after a load it is the handler's own list. Edits change it in
 * place through an editor dialog that works on a copy, mEditSection, which WeekDayChooseActivity
 * and the time pickers fill in. Save copies the list to a worker thread that writes it with
 * setSections. Every exit path runs clear(), which closes the dialog, waits for the network thread
 * and drops pending delayed work.
 */
package com.mm.android.hsy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.util.Utils;
import com.mm.android.hsy.wheelview.WheelMain;
import com.mm.android.hsy.widget.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's scene schedule: the time sections (days, start, end, mode) read from the device
 * through TimeHandler. Sections are added, edited and deleted here and written to the device with
 * Save, which then refreshes the scene cache.
 */
public class TimeSectionSettingActivity2 extends BaseFragmentActivity {
	/**
	 * Request code for WeekDayChooseActivity; onActivityResult also expects it back as the result
	 * code.
	 */
	private static final int SELECT_DAYS = 100;
	/** The day names WeekDayChooseActivity takes and gives back, by TimeHandler day (0 = Sunday). */
	private static final String[] WEEKDAY = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private String mDeviceCode;
	private TimeHandler mTimeHandler;
	/**
	 * Starts empty so the adapter has something to show before the load; replaced by the handler's
	 * list after it.
	 */
	private List<TimeHandler.Section> mSections = new ArrayList<TimeHandler.Section>();
	private SectionAdapter mAdapter;
	private TextView mEmptyText;
	private Thread mNetThread;
	private final Handler mHandler = new Handler();

	private AlertDialog mEditDialog;
	/**
	 * Copy of the section being edited, shared by the dialog, the day chooser's result and the OK
	 * button; the original in mSections changes only on OK.
	 */
	private TimeHandler.Section mEditSection;
	private TextView mEditDaysText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_section_setting);
		mDeviceCode = getIntent().getStringExtra("DeviceCode");
		mTimeHandler = new TimeHandler(getIntent().getStringExtra("IP"), getIntent().getIntExtra("Port", 0), mDeviceCode);
		initUI();
		// Loading starts only when the progress dialog could be shown; otherwise isGet stays -1
		// and the add and Save buttons stay inert.
		boolean open = DialogHelper.instance().showProgressDialog(this, false);
		if (open) {
			mNetThread = new Thread() {
				@Override
				public void run() {
					loadSections();
				}
			};
			mNetThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// WeekDayChooseActivity answers with result code 100 and the chosen names, space separated.
		if (requestCode == SELECT_DAYS && resultCode == SELECT_DAYS && data != null && mEditSection != null) {
			String selected = data.getStringExtra("selectedString");
			// Names are matched exactly against WEEKDAY; unknown names are ignored and the result
			// is ordered from Sunday. Example: the names at WEEKDAY[1] and WEEKDAY[3] give days
			// [1, 3].
			List<String> names = Arrays.asList(selected == null ? new String[0] : selected.trim().split(" "));
			int count = 0;
			int[] days = new int[WEEKDAY.length];
			for (int i = 0; i < WEEKDAY.length; i++) {
				if (names.contains(WEEKDAY[i])) {
					days[count++] = i;
				}
			}
			// Trimmed to the number of days found; no names give an empty array, which the OK
			// button refuses.
			mEditSection.days = Arrays.copyOf(days, count);
			mEditDaysText.setText(dayNames(mEditSection.days));
		}
	}

	private void initUI() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.lay_time_section);
		findViewById(R.id.title_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding is allowed only after a successful load, so a new section is never saved
				// over a schedule that was not read.
				if (mTimeHandler.isGet == 1) {
					editSection(-1);
				}
			}
		});

		mEmptyText = (TextView) findViewById(R.id.time_section_empty);
		ListView list = (ListView) findViewById(R.id.time_section_list);
		mAdapter = new SectionAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editSection(position);
			}
		});
		findViewById(R.id.time_section_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTimeHandler.isGet == 1) {
					save();
				}
			}
		});
	}

	/**
	 * Worker thread. A schedule that can't be read closes the screen after 1000 ms, so that a save
	 * never replaces sections this screen did not show.
	 */
	private void loadSections() {
		// Runs on the worker thread; all UI work is handed to the UI thread below.
		final int isGet = mTimeHandler.load();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.instance().dismissProgressDialog();
				if (isGet == 1) {
					// The adapter now shows the handler's own list, so adds and deletes here also
					// change what getSections returns until the next load.
					mSections = mTimeHandler.getSections();
					refresh();
				} else {
					DialogHelper.instance().showToast(TimeSectionSettingActivity2.this, R.string.tssa_mode_getting_failed);
					// Posted on mHandler so that clear() can drop the pending finish if the screen
					// is left first.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 1000);
				}
			}
		});
	}

	private void refresh() {
		mEmptyText.setVisibility(mSections.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	/** Opens the section editor for the section at position, or for a new one when position is -1. */
	private void editSection(final int position) {
		// A new section starts with no days, 00:00 to 00:00 (a whole day in TimeHandler) and
		// normal mode.
		final TimeHandler.Section section = position < 0 ? new TimeHandler.Section(new int[0], "00:00", "00:00",
				TimeHandler.MODE_NORMAL) : mSections.get(position);
		// days is cloned so choosing days for the copy never changes the listed section before OK.
		mEditSection = new TimeHandler.Section(section.days.clone(), section.begin, section.end, section.mode);

		View view = LayoutInflater.from(this).inflate(R.layout.time_section_edit, null);
		mEditDaysText = (TextView) view.findViewById(R.id.time_section_edit_days);
		mEditDaysText.setText(dayNames(mEditSection.days));
		view.findViewById(R.id.time_section_edit_days_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder selected = new StringBuilder();
				for (int day : mEditSection.days) {
					// Hands the current days to the chooser as space-separated WEEKDAY names, the
					// same format onActivityResult reads back.
					selected.append(WEEKDAY[day]).append(" ");
				}
				Intent i = new Intent();
				i.setClass(getApplicationContext(), WeekDayChooseActivity.class);
				i.putExtra("selectedDays", selected.toString().trim());
				startActivityForResult(i, SELECT_DAYS);
			}
		});
		final TextView begin = (TextView) view.findViewById(R.id.time_section_edit_begin);
		begin.setText(mEditSection.begin);
		view.findViewById(R.id.time_section_edit_begin_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(begin, R.string.calendar_start);
			}
		});
		final TextView end = (TextView) view.findViewById(R.id.time_section_edit_end);
		end.setText(mEditSection.end);
		view.findViewById(R.id.time_section_edit_end_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(end, R.string.calendar_end);
			}
		});
		final RadioGroup mode = (RadioGroup) view.findViewById(R.id.time_section_edit_mode);
		if (TimeHandler.MODE_NERVOUS.equals(mEditSection.mode)) {
			mode.check(R.id.time_section_mode_nervous);
		} else if (TimeHandler.MODE_PRIVATE.equals(mEditSection.mode)) {
			mode.check(R.id.time_section_mode_private);
		} else {
			mode.check(R.id.time_section_mode_normal);
		}

		// show() first, then setContentView, so the editor view replaces the dialog's default
		// content.
		mEditDialog = new AlertDialog.Builder(this).show();
		mEditDialog.setContentView(view);
		view.findViewById(R.id.time_section_edit_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditDialog.dismiss();
			}
		});
		view.findViewById(R.id.time_section_edit_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditSection.days.length == 0) {
					DialogHelper.instance().showToast(TimeSectionSettingActivity2.this, R.string.tssa_days_null);
					return;
				}
				// begin and end are copied from the text views only on OK; the pickers write only
				// to those views.
				mEditSection.begin = begin.getText().toString();
				mEditSection.end = end.getText().toString();
				int checked = mode.getCheckedRadioButtonId();
				mEditSection.mode = checked == R.id.time_section_mode_nervous ? TimeHandler.MODE_NERVOUS
						: checked == R.id.time_section_mode_private ? TimeHandler.MODE_PRIVATE : TimeHandler.MODE_NORMAL;
				// position -1 appends; otherwise the copy replaces the original at the same index.
				if (position < 0) {
					mSections.add(mEditSection);
				} else {
					mSections.set(position, mEditSection);
				}
				mEditDialog.dismiss();
				refresh();
			}
		});
	}

	/** The hour and minute pickers; the picked time ("HH:mm") goes into target. */
	private void pickTime(final TextView target, int titleId) {
		View view = LayoutInflater.from(this).inflate(R.layout.main_activity_daytime_select_layout, null);
		final WheelMain wheelMain = new WheelMain(view, true, this);
		// Hour and minute are read from the shown text: "08:30" sets 8 and 30, and a seconds part,
		// if present, is ignored.
		String[] time = target.getText().toString().split(":");
		wheelMain.setTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
		((TextView) view.findViewById(R.id.status_description_1)).setText(titleId);
		final AlertDialog dialog = new AlertDialog.Builder(this).show();
		dialog.setContentView(view);
		view.findViewById(R.id.btn_cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.btn_sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCustomTime gives "yyyy-MM-dd HH:mm:ss"; a section keeps only "HH:mm".
				target.setText(wheelMain.getCustomTime().substring(11, 16));
				dialog.dismiss();
			}
		});
	}

	/** Writes the sections to the device, then has the scene cache fetched again. */
	private void save() {
		// Ignored while a load or save is still running; a thread that already ended is joined and
		// cleared first.
		if (mNetThread == null || !mNetThread.isAlive()) {
			cancelThread();
			boolean open = DialogHelper.instance().showProgressDialog(this, false);
			if (open) {
				// The list is copied so later taps can't change what the worker sends; the Section
				// objects themselves are shared.
				final List<TimeHandler.Section> sections = new ArrayList<TimeHandler.Section>(mSections);
				mNetThread = new Thread() {
					@Override
					public void run() {
						int ret = mTimeHandler.setSections(sections);
						if (ret == 1) {
							// The scene cache is fetched again only after the device has accepted
							// the sections.
							Utils.getDeviceScene(getApplicationContext(), mDeviceCode);
							DialogHelper.instance().showToast(TimeSectionSettingActivity2.this, R.string.emap_save_success);
						} else {
							DialogHelper.instance().showToast(TimeSectionSettingActivity2.this, R.string.common_msg_save_cfg_failed);
						}
						// The dialog is dismissed on the UI thread for both outcomes.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogHelper.instance().dismissProgressDialog();
							}
						});
					}
				};
				mNetThread.start();
			}
		}
	}

	/** Day names from Monday to Sunday, as WeekDayChooseActivity lists them. */
	private String dayNames(int[] days) {
		String[] names = getResources().getStringArray(R.array.week_short);
		StringBuilder text = new StringBuilder();
		// i runs from 1 to length, so i % length lists Monday (1) first and Sunday (0) last; with
		// seven names, days [0, 2] give names[2] then names[0].
		for (int i = 1; i <= names.length; i++) {
			int day = i % names.length;
			for (int d : days) {
				if (d == day) {
					text.append(names[day]).append(" ");
					break;
				}
			}
		}
		return text.toString().trim();
	}

	private String modeName(String mode) {
		if (TimeHandler.MODE_NERVOUS.equals(mode)) {
			return getString(R.string.lay_mode_nervous);
		} else if (TimeHandler.MODE_PRIVATE.equals(mode)) {
			return getString(R.string.lay_mode_private);
		}
		return getString(R.string.lay_mode_normal);
	}

	private void cancelThread() {
		if (mNetThread != null) {
			try {
				mNetThread.join();
				mNetThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void clear() {
		// The dialog is dismissed before the join below, which may block while a request finishes.
		DialogHelper.instance().dismissProgressDialog();
		cancelThread();
		// Drops the delayed finish posted after a failed load.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void exit() {
		clear();
		finish();
	}

	private class SectionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SectionAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the field on every call, so the count follows mSections when loadSections
			// replaces the list.
			return mSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.time_section_item, null);
				holder = new ViewHolder();
				holder.days = (TextView) convertView.findViewById(R.id.time_section_days);
				holder.time = (TextView) convertView.findViewById(R.id.time_section_time);
				holder.mode = (TextView) convertView.findViewById(R.id.time_section_mode);
				holder.delete = convertView.findViewById(R.id.time_section_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TimeHandler.Section section = mSections.get(position);
			holder.days.setText(dayNames(section.days));
			holder.time.setText(section.begin + " - " + section.end);
			holder.mode.setText(modeName(section.mode));
			// The listener is rebound in every getView, so a recycled row deletes its current
			// position.
			holder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the section from the shown list only; the device keeps it until
					// Save.
					mSections.remove(position);
					refresh();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView days;
			TextView time;
			TextView mode;
			View delete;
		}
	}
}
