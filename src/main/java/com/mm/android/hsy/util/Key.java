/*
 * Shared string constants, so every class that stores or reads a device code, search flag, channel
 * id or date and time range uses the same key names.
 */
package com.mm.android.hsy.util;

public class Key {

	public static final String DEVICECODE = "devicecode";
	public static final String FINDDEVICE = "isFindDevice";
	public static final String CHANNELID = "channelId";
	
	//时间参数常量
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String STARTHOUR = "startHour";
	public static final String STARTMINUTE = "startMinute";
	public static final String ENDHOUR = "endHour";
	public static final String ENDMINUTE = "endMinute";
}
