/*
 * Turns power-save mode on at low battery and off again when the battery recovers. This happens
 * only when "power_save_mode_at_low_battery" is enabled and tracking is running. Each switch
 * writes "enable_power_save_mode", restarts the service so it picks up the change, and broadcasts
 * "action_update_service_status". Every broadcast first pings RestoreRunningServiceReceiver.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.App;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LowOkayBatteryLevelReceiver extends BroadcastReceiver {
    private Logger log = LoggerFactory.getLogger(LowOkayBatteryLevelReceiver.class.getSimpleName());

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Sent before any check, so it happens for every battery broadcast, even when the mode
        // does not change.
        context.sendBroadcast(new Intent(context, RestoreRunningServiceReceiver.class));

        log.info("onReceive");

        boolean powerSaveModeOnBatteryLow = Boolean.valueOf(SettingsStore.getSetting(context, "power_save_mode_at_low_battery"));
        boolean powerSaveModeSwitcher = Boolean.valueOf(SettingsStore.getSetting(context, "enable_power_save_mode"));

        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {

            // Acts only when power save is currently off; a second low-battery broadcast finds it
            // already on and does nothing.
            if (powerSaveModeOnBatteryLow && !powerSaveModeSwitcher) {
                log.info("ACTION_BATTERY_LOW restartService");
                // If tracking is not running, the setting stays unchanged, so a later low-battery
                // broadcast can still switch it.
                if (TrackingService.isRunning(context)) {
                    SettingsStore.setSetting(context, "enable_power_save_mode", String.valueOf(true));
                    App.restartService(context);
                    sendServiceStatusUpdate(context);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {

            // Mirrors the low-battery branch: the mode is turned off only while the low-battery
            // option is enabled and tracking is running.
            if (powerSaveModeOnBatteryLow && powerSaveModeSwitcher) {
                log.info("ACTION_BATTERY_OKAY restartService");
                if (TrackingService.isRunning(context)) {
                    SettingsStore.setSetting(context, "enable_power_save_mode", String.valueOf(false));
                    App.restartService(context);
                    sendServiceStatusUpdate(context);
                }
            }
        }
    }

    /**
     * Sends an implicit broadcast that tells listeners to refresh the displayed service state.
     */
    private void sendServiceStatusUpdate(Context context) {
        Intent serviceUpdated = new Intent();
        serviceUpdated.setAction("action_update_service_status");
        context.sendBroadcast(serviceUpdated);
    }
}
