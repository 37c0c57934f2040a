/*
 * Sends analytics events through the shared App.analytics object. The three methods with bodies
 * each build a Bundle of string values and log it under one event name. They log nothing while
 * App.analytics is null.
 */
package com.jalberix.wiatag.util;

import android.os.Bundle;

import com.jalberix.wiatag.App;

@SuppressWarnings("unused")
public class AnalyticsHelper {

    public static void trackScreen(String screenName) {
    }

    public static void trackSelection(String category, String action, String label) {
    }

    public static void trackLocationSettings(String event, int locationSource, int collectionMode,
                                             int sendingMode, int collectionTimeout, int sendingTimeout,
                                             int motionDetectors, boolean detectMotionContinuously,
                                             int motionTimeout, boolean hasLocationFilter) {
    }

    public static void setDeviceInfo(String manufacturer, String model) {
        if (App.analytics != null) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("brand", manufacturer);
            // The model value repeats the manufacturer in front of the model, so manufacturer
            // "Maker" and model "M1" log brand "Maker" and model "Maker M1".
            analyticsBundle.putString("model", manufacturer + " " + model);
            App.analytics.logEvent("device", analyticsBundle);
        }
    }

    public static void logCustomEvent(String eventKey) {
        if (App.analytics != null) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("event", eventKey);
            // Every call shares the fixed event name "custom"; the caller's key is only the value
            // of its "event" entry.
            App.analytics.logEvent("custom", analyticsBundle);
        }
    }

    public static void logEvent(String event, String key, String value) {
        if (App.analytics != null) {
            Bundle analyticsBundle = new Bundle();
            // The caller picks both the event name and the single key, so one call logs exactly
            // one key-value pair.
            analyticsBundle.putString(key, value);
            App.analytics.logEvent(event, analyticsBundle);
        }
    }
}
