// Stand-in for the camera vendor's platform SDK (com.dh.mm.android.avplatformsdk): a local date-time, month 1-12.
package com.dh.mm.android.avplatformsdk.params;

public class AVP_Time {
    public int nYear, nMonth, nDay, nHour, nMinute, nSecond, nMillisecond;
    public AVP_Time(int year, int month, int day, int hour, int minute, int second, int ms) {
        nYear = year; nMonth = month; nDay = day; nHour = hour; nMinute = minute; nSecond = second; nMillisecond = ms;
    }
}
