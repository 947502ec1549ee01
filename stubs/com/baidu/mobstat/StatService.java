// Stand-in for Baidu Mobile Statistics: does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void setAppChannel(Context context, String channel, boolean withCmd) { }
    /**
     * Does nothing here, unlike Baidu's SDK, which turns on exception logging.
     */
    public static void setOn(Context context, int exceptionLog) { }
    public static void setDebugOn(boolean debug) { }
}
