package com.jalberix.wiatag.util;

import android.content.Context;

/**
 * Keeps the push registration id (token) that the push service hands over.
 */
public class PushRegistry {
    private static final String PREFS = "push_registry_prefs";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /** The stored registration id, or "" when none is stored. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }
}
