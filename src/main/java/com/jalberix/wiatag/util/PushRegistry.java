package com.jalberix.wiatag.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Keeps the push registration id (token) that the push service hands over.
 */
public class PushRegistry {
    private static final String PREFS = "push_registry_prefs";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_APP_VERSION = "app_version";

    /** The stored registration id, or "" when none is stored. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    /** The id is stored with the app version that saved it. */
    public static void saveRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).putInt(KEY_APP_VERSION, getAppVersion(context)).apply();
    }

    /** True when the stored id was saved by the running app version. */
    public static boolean isRegistrationCurrent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_APP_VERSION, Integer.MIN_VALUE) == getAppVersion(context);
    }

    /**
     * Saves the id again under the running app version, on a background thread. The push service here
     * is a stand-in that issues no tokens, so an install without one gets its own random id.
     */
    public static void refreshRegistrationAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String registrationId = getRegistrationId(context);
                saveRegistrationId(context, registrationId.isEmpty() ? UUID.randomUUID().toString() : registrationId);
            }
        }).start();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
