/*
 * Holds one device's scene schedule in memory and answers which mode applies at a moment and when
 * it next changes. load or parseScene validates the whole JSON before swapping in the new sections
 * and one-off scene, so a bad schedule leaves the old one in place and only sets isGet to 0.
 * setSections and setOnceDeviceScene each fetch the device's current JSON, replace one key and
 * write it back, leaving the in-memory copy untouched until the next load. getTimeRecord lists
 * every section and one-off boundary after now and returns the seconds to the first one where
 * modeAt differs.
 */
package com.mm.android.hsy.ui;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * A device's scene schedule, kept on the device as JSON:
 * {"sections":[{"days":[1,3],"begin":"08:00","end":"18:00","mode":"nervous"}],
 *  "once":{"begin":"yyyy-MM-dd HH:mm:ss","end":"yyyy-MM-dd HH:mm:ss","mode":"private"}}
 * days: 0 = Sunday .. 6 = Saturday. A section runs from begin to end on each of its days; an end
 * at or before its begin runs into the next day (begin == end is a whole day). The one-off scene
 * wins from its begin (inclusive) to its end (exclusive); then the first section that covers the
 * moment; else the mode is normal.
 */
public class TimeHandler {

	public static final String MODE_NORMAL = "normal";
	public static final String MODE_NERVOUS = "nervous";
	public static final String MODE_PRIVATE = "private";
	/** Seconds returned by getTimeRecord_New when the mode never changes. */
	public static final int NO_CHANGE = 7 * 24 * 3600;

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Seconds in a day; at() and endSec() use it to roll times into the next day.
	 */
	private static final int DAY = 24 * 3600;

	public static class Section {
		/** 0 = Sunday .. 6 = Saturday */
		public int[] days;
		/** "HH:mm" */
		public String begin;
		public String end;
		public String mode;

		public Section(int[] days, String begin, String end, String mode) {
			this.days = days;
			this.begin = begin;
			this.end = end;
			this.mode = mode;
		}
	}

	/** 1 loaded, 0 the fetch failed, -1 not fetched yet. */
	public int isGet = -1;
	/**
	 * Last mode worked out by parseScene, getTimeRecord or getCurrentMode; setSections and
	 * setOnceDeviceScene do not update it.
	 */
	public String currentMode = MODE_NORMAL;

	private final String mIp;
	private final int mPort;
	private final String mDeviceCode;
	/**
	 * Replaced as a whole by apply, never edited in place here; getSections hands out this same
	 * list object.
	 */
	private List<Section> mSections = new ArrayList<Section>();
	private String mOnceBegin;
	private String mOnceEnd;
	private String mOnceMode;

	public TimeHandler(String ip, int port, String deviceCode) {
		mIp = ip;
		mPort = port;
		mDeviceCode = deviceCode;
	}

	/**
	 * Fetches the schedule from the device; returns isGet.
	 */
	public int load() {
		// A null reply from getDeviceScene counts as a failed fetch in parseScene.
		return parseScene(AVPlatformSDK.getDeviceScene(mIp, mPort, mDeviceCode));
	}

	/**
	 * Takes a schedule in the device's JSON format; returns isGet (0 when it is missing or bad).
	 */
	public synchronized int parseScene(String json) {
		try {
			if (json == null) {
				// Thrown so a missing reply takes the same path as malformed JSON: isGet 0, old
				// schedule kept.
				throw new JSONException("no scene");
			}
			apply(new JSONObject(json));
			isGet = 1;
			currentMode = modeAt(System.currentTimeMillis(), TimeZone.getDefault());
		} catch (Exception e) {
			isGet = 0;
		}
		return isGet;
	}

	private void apply(JSONObject o) throws JSONException, ParseException {
		List<Section> sections = new ArrayList<Section>();
		JSONArray arr = o.optJSONArray("sections");
		// A missing sections array gives an empty list, not an error; a section without days gets
		// an empty array, which check accepts and which then never matches a day.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject s = arr.getJSONObject(i);
			JSONArray d = s.optJSONArray("days");
			int[] days = new int[d == null ? 0 : d.length()];
			for (int j = 0; j < days.length; j++) {
				days[j] = d.getInt(j);
			}
			Section section = new Section(days, s.getString("begin"), s.getString("end"), s.getString("mode"));
			check(section);
			sections.add(section);
		}
		String onceBegin = null, onceEnd = null, onceMode = null;
		JSONObject once = o.optJSONObject("once");
		if (once != null) {
			onceBegin = once.getString("begin");
			onceEnd = once.getString("end");
			onceMode = once.getString("mode");
			SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
			// Parsed only to reject a malformed one-off time; the strings are kept and parsed
			// again, in the caller's time zone, whenever they are used.
			f.parse(onceBegin);
			f.parse(onceEnd);
		}
		// Assigned only after every section and the one-off have passed, so a failure part-way
		// leaves the previous schedule whole.
		mSections = sections;
		mOnceBegin = onceBegin;
		mOnceEnd = onceEnd;
		mOnceMode = onceMode;
	}

	private static void check(Section s) {
		if (s.days == null || s.mode == null || s.begin == null || s.end == null) {
			throw new IllegalArgumentException("incomplete section");
		}
		for (int day : s.days) {
			// Days outside 0..6 are rejected; duplicates are not.
			if (day < 0 || day > 6) {
				throw new IllegalArgumentException("day " + day);
			}
		}
		seconds(s.begin);
		seconds(s.end);
		mode(s.mode);
	}

	private static String mode(String mode) {
		if (MODE_NORMAL.equals(mode) || MODE_NERVOUS.equals(mode) || MODE_PRIVATE.equals(mode)) {
			return mode;
		}
		throw new IllegalArgumentException("mode " + mode);
	}

	/** "HH:mm" or "HH:mm:ss" (up to 24:00) to seconds of the day. */
	private static int seconds(String time) {
		String[] p = time.trim().split(":");
		if (p.length < 2 || p.length > 3) {
			throw new IllegalArgumentException("time " + time);
		}
		int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), s = p.length == 3 ? Integer.parseInt(p[2]) : 0;
		int sec = h * 3600 + m * 60 + s;
		// 24:00 (86400) is the largest allowed time; 24:30 or 25:00 fails through sec > DAY.
		// Example: "08:30" gives 28800 + 1800 = 30600.
		if (h < 0 || m < 0 || m > 59 || s < 0 || s > 59 || sec > DAY) {
			throw new IllegalArgumentException("time " + time);
		}
		return sec;
	}

	public synchronized List<Section> getSections() {
		return mSections;
	}

	/**
	 * Gives the device these time sections, keeping its one-off scene; returns 1 when the device
	 * took them, else 0.
	 */
	public int setSections(List<Section> sections) {
		try {
			JSONArray arr = new JSONArray();
			// check throws on a bad section, so the whole write is refused rather than a partial
			// list being sent.
			for (Section s : sections) {
				check(s);
				JSONArray days = new JSONArray();
				for (int day : s.days) {
					days.put(day);
				}
				JSONObject o = new JSONObject();
				o.put("days", days);
				o.put("begin", s.begin);
				o.put("end", s.end);
				o.put("mode", mode(s.mode));
				arr.put(o);
			}
			// Read-modify-write: the rest of the device's JSON, including "once", is kept as the
			// device has it now, not as last loaded.
			JSONObject scene = fetch(mIp, mPort, mDeviceCode);
			scene.put("sections", arr);
			return store(mIp, mPort, mDeviceCode, scene);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Gives the device a one-off scene from begin to end ("yyyy-MM-dd HH:mm:ss"), keeping its time
	 * sections; returns 1 when the device took it, else 0.
	 */
	public int setOnceDeviceScene(String ip, int port, String code, String begin, String end, String mode) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
			// An end equal to or before begin is refused without contacting the device; an
			// unparsable time throws and also gives 0.
			if (!f.parse(end).after(f.parse(begin))) {
				return 0;
			}
			JSONObject once = new JSONObject();
			once.put("begin", begin);
			once.put("end", end);
			once.put("mode", mode(mode));
			// Works on the ip, port and code passed in, not on this handler's own device fields.
			JSONObject scene = fetch(ip, port, code);
			scene.put("once", once);
			return store(ip, port, code, scene);
		} catch (Exception e) {
			return 0;
		}
	}

	private static JSONObject fetch(String ip, int port, String code) throws JSONException {
		String json = AVPlatformSDK.getDeviceScene(ip, port, code);
		if (json == null) {
			throw new JSONException("no scene");
		}
		return new JSONObject(json);
	}

	private static int store(String ip, int port, String code, JSONObject scene) {
		return AVPlatformSDK.setDeviceScene(ip, port, code, scene.toString()) ? 1 : 0;
	}

	/**
	 * Seconds until the mode changes from now, NO_CHANGE (a week) when it never does; sets
	 * currentMode to the mode now.
	 */
	public int getTimeRecord_New() throws ParseException {
		return getTimeRecord(Calendar.getInstance());
	}

	/**
	 * getTimeRecord_New for the given moment (in its time zone).
	 */
	public synchronized int getTimeRecord(Calendar now) throws ParseException {
		long t = now.getTimeInMillis();
		TimeZone tz = now.getTimeZone();
		String mode = modeAt(t, tz);
		currentMode = mode;
		List<Long> changes = new ArrayList<Long>();
		long last = t;
		// last becomes the one-off end when it is still ahead, so the scan below covers the whole
		// one-off plus a week.
		if (mOnceMode != null) {
			long b = parse(mOnceBegin, tz), e = parse(mOnceEnd, tz);
			if (b > t) {
				changes.add(b);
			}
			if (e > t) {
				changes.add(e);
				last = e;
			}
		}
		// Sections repeat every week, so a week past the one-off scene (plus a day for sections
		// running past midnight) holds every change there is.
		int lastDay = (int) Math.min(400, (last - t) / (DAY * 1000L) + 8);
		// Example: with no one-off ahead, lastDay is 0 + 8 = 8; a one-off ending 3.5 days ahead
		// gives 3 + 8 = 11; the cap of 400 bounds the scan.
		Calendar midnight = midnight(t, tz);
		// k starts at -1 so yesterday's sections that end after midnight today are counted.
		for (int k = -1; k <= lastDay; k++) {
			Calendar base = (Calendar) midnight.clone();
			base.add(Calendar.DATE, k);
			int dow = base.get(Calendar.DAY_OF_WEEK) - 1;
			for (Section s : mSections) {
				if (hasDay(s, dow)) {
					long b = at(base, beginSec(s)), e = at(base, endSec(s));
					// Only boundaries after t matter; one exactly at t is already part of the
					// current state.
					if (b > t) {
						changes.add(b);
					}
					if (e > t) {
						changes.add(e);
					}
				}
			}
		}
		// Sorted so the first boundary whose mode differs is the nearest change; a boundary where
		// the mode stays, such as two adjacent sections with the same mode, is skipped.
		Collections.sort(changes);
		for (long c : changes) {
			if (!modeAt(c, tz).equals(mode)) {
				// Rounded up to whole seconds: a change 1500 ms away gives (1500 + 999) / 1000 =
				// 2.
				return (int) Math.min(Integer.MAX_VALUE, (c - t + 999) / 1000);
			}
		}
		// Reached when there are no boundaries ahead or none of them changes the mode, for example
		// with no sections and no one-off ahead.
		return NO_CHANGE;
	}

	/**
	 * The mode now, also kept in currentMode; normal unless loaded.
	 */
	public synchronized String getCurrentMode() {
		// Before a successful load this returns normal without touching currentMode.
		if (isGet == 1) {
			try {
				currentMode = modeAt(System.currentTimeMillis(), TimeZone.getDefault());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return currentMode;
		}
		return MODE_NORMAL;
	}

	private String modeAt(long t, TimeZone tz) throws ParseException {
		// The one-off is checked first, so it overrides any section; its times are read in tz, the
		// same zone used for the sections.
		if (mOnceMode != null && parse(mOnceBegin, tz) <= t && t < parse(mOnceEnd, tz)) {
			return mode(mOnceMode);
		}
		Calendar midnight = midnight(t, tz);
		// Today's sections, then yesterday's that run past midnight.
		for (int k = 0; k >= -1; k--) {
			Calendar base = (Calendar) midnight.clone();
			base.add(Calendar.DATE, k);
			int dow = base.get(Calendar.DAY_OF_WEEK) - 1;
			for (Section s : mSections) {
				// Sections are tried in list order, so the first match wins when they overlap.
				if (hasDay(s, dow) && at(base, beginSec(s)) <= t && t < at(base, endSec(s))) {
					return mode(s.mode);
				}
			}
		}
		return MODE_NORMAL;
	}

	private static int beginSec(Section s) {
		return seconds(s.begin);
	}

	private static int endSec(Section s) {
		int b = seconds(s.begin), e = seconds(s.end);
		// Example: begin 22:00, end 06:00 gives 21600 + 86400 = 108000, which is 06:00 the next
		// day; begin equal to end gives a full 24 hours.
		return e <= b ? e + DAY : e;
	}

	private static boolean hasDay(Section s, int dow) {
		for (int day : s.days) {
			if (day == dow) {
				return true;
			}
		}
		return false;
	}

	private static Calendar midnight(long t, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** The wall-clock time sec seconds after the start of base's day (may be a later day). */
	private static long at(Calendar base, int sec) {
		Calendar c = (Calendar) base.clone();
		// Whole days are added first, then the time of day is set on that date. Example: 108000
		// adds one day, leaves 21600 and sets 06:00:00; milliseconds stay 0 from midnight().
		c.add(Calendar.DATE, sec / DAY);
		sec %= DAY;
		c.set(Calendar.HOUR_OF_DAY, sec / 3600);
		c.set(Calendar.MINUTE, sec % 3600 / 60);
		c.set(Calendar.SECOND, sec % 60);
		return c.getTimeInMillis();
	}

	private static long parse(String time, TimeZone tz) throws ParseException {
		// A new formatter on each call, with its zone set so the stored strings are read as local
		// time in tz.
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
		f.setTimeZone(tz);
		return f.parse(time).getTime();
	}
}
