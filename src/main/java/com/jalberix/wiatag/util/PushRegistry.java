package com.jalberix.wiatag.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;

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
     * Asks the push service for its token on a background thread and saves it under the running app
     * version. Nothing is saved while the service has no token yet.
     */
    public static void refreshRegistrationAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String registrationId = FirebaseInstanceId.getInstance().getToken();
                if (registrationId != null) {
                    saveRegistrationId(context, registrationId);
                }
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
