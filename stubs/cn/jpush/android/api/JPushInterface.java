// Stand-in for the JPush push SDK: does nothing; there is no UDID.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static void setDebugMode(boolean debug) { }
    public static void init(Context context) { }
    /**
     * Always null here, unlike JPush, which returns a device id.
     */
    public static String getUdid(Context context) { return null; }
    public static void setAliasAndTags(Context context, String alias, Set<String> tags) { }
}
