/*
 * Starts the tracking service when a broadcast arrives, if the current time falls inside a
 * configured schedule or the "auto_startup" setting is true; the intent action is not checked. It
 * then always calls AppUtils.sendScheduleBroadcast, whether or not the service was started.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.App;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootReceiver extends BroadcastReceiver {
    private Logger log = LoggerFactory.getLogger(BootReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {

        // Boolean.valueOf gives false for a missing (null) setting and for any text other than
        // "true" in any letter case.
        final boolean autoStartup = Boolean.valueOf(SettingsStore.getSetting(context, "auto_startup"));
        if (ScheduleReceiver.isWithinSchedule(context) || autoStartup) {
            log.debug("Starting service from boot receiver");
            App.launchService(context);
        }
        AppUtils.sendScheduleBroadcast(context);

    }

}
