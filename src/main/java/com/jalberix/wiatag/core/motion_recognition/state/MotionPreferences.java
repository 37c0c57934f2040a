/*
 * Static accessors for a private preferences file that holds the last Wi-Fi connection state and
 * the stored set of cell identifiers shared by the motion services. Each setter writes one key
 * with commit, which writes synchronously before returning.
 */
package com.jalberix.wiatag.core.motion_recognition.state;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MotionPreferences {
    public static void setWifiState(Context context, boolean isConnected){
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                "motion_preferences.prefs", Context.MODE_PRIVATE).edit();

        preferences.putBoolean("key_wi_fi_state", isConnected);

        preferences.commit();
    }

    public static boolean getWifiState(Context context){
        return context.getSharedPreferences("motion_preferences.prefs", Context.MODE_PRIVATE)
                .getBoolean("key_wi_fi_state", false);
    }

    public static void setCells(Context context, Set<String> cells){
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                "motion_preferences.prefs", Context.MODE_PRIVATE).edit();

        preferences.putStringSet("key_cells", cells);

        preferences.commit();
    }

    /**
     * When no cells are stored yet, callers get a new empty set, so contains checks simply return
     * false.
     */
    public static Set<String> getCells(Context context){
        return context.getSharedPreferences("motion_preferences.prefs", Context.MODE_PRIVATE)
                .getStringSet("key_cells", new HashSet<String>());
    }
}
