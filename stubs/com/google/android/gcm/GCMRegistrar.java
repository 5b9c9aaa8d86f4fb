// Stand-in for Google's GCM client library (com.google.android.gcm, a push service); not the
// real library. Makes up registration ids locally and keeps them in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * register/unregister send the REGISTRATION intent GCM would send to the app's service
 * {@code <package>.GCMIntentService}; that service (a {@link GCMBaseIntentService}) stores or
 * clears the id.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException below API 8, where GCM does not exist. */
    public static void checkDevice(Context context) {
        // Only the API level is checked; the real check also needs the com.google.android.gsf
        // package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (is "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The stand-in does not inspect the manifest. */
    public static void checkManifest(Context context) {
    }

    /** The stored id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // An id stored by an older app version is still returned; the real library clears it.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Makes a new id and sends it to the app's GCMIntentService in a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, "STANDIN-GCM-" + UUID.randomUUID().toString());
        context.startService(intent);
    }

    /** Sends a REGISTRATION intent with "unregistered" to the app's GCMIntentService. */
    public static void unregister(Context context) {
        Intent intent = serviceIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).commit();
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
