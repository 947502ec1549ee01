// Stand-in for the camera vendor's client library (com.dh.mm.android.client): time arithmetic in seconds, local time zone.
package com.dh.mm.android.client;

import com.dh.mm.android.avplatformsdk.params.AVP_Time;

import java.util.Calendar;

public class ProtocolDefine {
    public static AVP_Time getAV_Time(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000L);
        return new AVP_Time(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
    }

    public static long getSeconds(AVP_Time t) {
        if (t == null) return 0;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(t.nYear, t.nMonth - 1, t.nDay, t.nHour, t.nMinute, t.nSecond);
        return c.getTimeInMillis() / 1000L;
    }

    /** Negative, 0 or positive as a is before, equal to or after b; null sorts first. */
    public static int timeCmp(AVP_Time a, AVP_Time b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        return Long.compare(getSeconds(a), getSeconds(b));
    }
}
