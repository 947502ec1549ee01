// Stand-in for Google Cloud Messaging's GCMRegistrar: register stores a registration id that getRegistrationId reads back.
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {
    private static volatile String registrationId = "";

    public static void checkDevice(Context context) { }
    public static void checkManifest(Context context) { }
    public static String getRegistrationId(Context context) { return registrationId; }

    /**
     * The id is set at once here, unlike the real GCMRegistrar, which registers asynchronously and
     * delivers the id later.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds != null && senderIds.length > 0) registrationId = "gcm-" + senderIds[0] + "-" + Long.toHexString(System.nanoTime());
    }
}
