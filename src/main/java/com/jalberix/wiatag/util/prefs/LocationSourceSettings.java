/*
 * Persists the location source as a decimal string under "location_source"; reading returns the
 * raw integer code, not the enum.
 */
package com.jalberix.wiatag.util.prefs;

import android.content.Context;

public class LocationSourceSettings {

    public static void setLocationSource(Context context, LocationSource source) {
        setLocationSource(context, source.code);
    }

    public static void setLocationSource(Context context, int val) {
        SettingsStore.setSetting(context, "location_source", String.valueOf(val));
    }

    public static int getLocationSource(Context context) {
        // parseInt throws NumberFormatException if the stored text is not a decimal integer.
        return Integer.parseInt(SettingsStore.getSetting(context, "location_source"));
    }
}
