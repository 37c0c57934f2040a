/*
 * Decides, on each connection broadcast, whether to start the upload service, and in periodic
 * connect mode schedules the next such broadcast. startConnection asks the location database for
 * stored records and starts ConnectionService only if there are any, or broadcasts a connection
 * error when offline. When the intent's key_connect_mode is 1, an exact wake-up alarm re-sends the
 * same action with the same extras after key_connect_mode_timeout minutes, so each delivery
 * schedules the next one. stopConnection stops the service and cancels that alarm.
 */
package com.jalberix.wiatag.core.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.core.util.DeviceUtils;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionReceiver extends BaseReceiver {
    private static Logger log = LoggerFactory.getLogger(ConnectionReceiver.class.getSimpleName());

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Sent for every received intent, before the action is checked.
        context.sendBroadcast(new Intent(context, RestoreRunningServiceReceiver.class));
        if ("com.jalberix.wiatag.CONNECTION".equals(intent.getAction())) {
            log.info("### Receive some intent in the on receive method " + intent.getAction() + " " + intent.toString());
            startConnection(context, intent);
        }
    }

    public static void startConnection(final Context context, Intent intent) {
        if (DeviceUtils.isNetworkConnected(context)) {
            // The lookup answers through a callback, so the service is started from there, and the
            // alarm scheduling below does not wait for it.
            LocationDatabase.getInstance(context).getLocations(new LocationDatabase.LocationsCallback() {
                @Override
                public void onLocations(ArrayList<LocationEntity> locationEntities) {
                    if (locationEntities.size() > 0) {
                        log.info("startConnectionService");
                        Intent service = new Intent(context, ConnectionService.class);
                        startService(context, service);
                    } else {
                        log.info("locationEntities.size() = 0 -> do not start ConnectionService");
                    }
                }
            });
        } else {
            log.info("no network -> do not start ConnectionService");
            // Value 2 in bg_connection_error marks the no-network case.
            Intent stateIntent = new Intent("com.jalberix.wiatag.BG_ERROR");
            stateIntent.putExtra("bg_connection_error", 2);
            context.sendBroadcast(stateIntent);
        }
        // Scheduling runs whether or not a network was available, so the cycle keeps going while
        // offline.
        if (intent.getIntExtra("key_connect_mode", 0) == 1) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = createAlarmIntent(intent, context);
            log.info("setAlarmManager min=" + intent.getIntExtra("key_connect_mode_timeout", 5));
            // Cancelling first replaces any pending alarm, so only one is armed at a time.
            alarmManager.cancel(alarmIntent);
            // Converts minutes to milliseconds; the default of 5 minutes gives 300000 ms.
            long delay = intent.getIntExtra("key_connect_mode_timeout", 5) * 60 * 1000;
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze. From
            // KitKat, plain set became inexact, so setExact is used there. Older versions treat
            // set as exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
            }
        }
    }

    private static PendingIntent createAlarmIntent(Intent intent, Context context) {
        Intent alarmIntent = new Intent("com.jalberix.wiatag.CONNECTION");
        // Carrying the extras forward keeps the connect mode and timeout in the next delivery,
        // which is what makes the cycle repeat.
        if (intent != null) {
            //to save data from intent
            alarmIntent.putExtras(intent.getExtras());
        }
        // The action and the fixed request code 7 identify the alarm. Extras do not count when
        // PendingIntents are matched, so the extra-less intent built in stopConnection cancels the
        // same alarm, and FLAG_UPDATE_CURRENT swaps in the newest extras.
        return PendingIntent.getBroadcast(context, 7, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void stopConnection(Context context) {
        log.info("stopConnectionService");
        Intent service = new Intent(context, ConnectionService.class);
        context.stopService(service);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(null, context));
    }
}
