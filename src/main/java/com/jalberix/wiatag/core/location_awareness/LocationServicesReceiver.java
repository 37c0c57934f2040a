/*
 * Starts the location services chosen by a start broadcast. In service mode 1, it also sets an
 * alarm that rebroadcasts the same intent to this receiver. The intent carries the source, the
 * mode, the timeout in minutes and the send options as a marshalled byte array. startServices
 * turns these options into a parcelable extra for each service.
 */
package com.jalberix.wiatag.core.location_awareness;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalberix.wiatag.core.connection.SendOptions;
import com.jalberix.wiatag.core.location_awareness.services.FusedLocationService;
import com.jalberix.wiatag.core.location_awareness.services.GPSLocationService;
import com.jalberix.wiatag.core.location_awareness.services.NetworkLocationService;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.core.util.ConfigSerializer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationServicesReceiver extends BaseReceiver {
    private Logger logger = LoggerFactory.getLogger(LocationServicesReceiver.class.getSimpleName());

    /**
     * stopServices stops every class listed here, whichever source was started.
     */
    static final Class[] serviceClasses = {
            GPSLocationService.class,FusedLocationService.class, NetworkLocationService.class
    };

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("action_start")) {
            startServices(context, intent);
        }
    }

    private void startServices(Context context, Intent intent) {
        logger.info("startLocationServices");
        List<Intent> startServicesIntents = new ArrayList<>();

        // Source 0, which is also the default, starts the fused service; 1 starts GPS, 2 network,
        // and 3 both GPS and network. Any other value starts nothing, though mode 1 still sets the
        // alarm.
        switch (intent.getIntExtra("key_location_source", 0)) {
            case 0:
                startServicesIntents.add(new Intent(context, FusedLocationService.class));
                break;
            case 1:
                startServicesIntents.add(new Intent(context, GPSLocationService.class));
                break;
            case 2:
                startServicesIntents.add(new Intent(context, NetworkLocationService.class));
                break;
            case 3:
                startServicesIntents.add(new Intent(context, GPSLocationService.class));
                startServicesIntents.add(new Intent(context, NetworkLocationService.class));
                break;

        }

        SendOptions sendOptions = ConfigSerializer.unmarshall(intent.
                getByteArrayExtra(LocationService.positionDataExtra), SendOptions.CREATOR);

        for(Intent serviceIntent : startServicesIntents) {
            // in service mode 1 the services stop themselves and are restarted by the alarm below
            serviceIntent.putExtra("key_stop_itself", intent.getIntExtra("key_service_mode", 0) == 1);
            // When the options are null the extra is omitted, and the services see a null
            // connectionInfo.
            if(sendOptions != null)
                serviceIntent.putExtra(LocationService.positionDataExtra, sendOptions);
            startService(context, serviceIntent);
        }

        if (intent.getIntExtra("key_service_mode", 0) == 1) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Making the intent explicit to this receiver class lets the alarm broadcast reach it.
            // The extras stay as they were, so each round repeats the same source and mode.
            intent.setClass(context, getClass());
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            logger.info("setAlarmManager min="+intent.getIntExtra("key_service_mode_timeout", 5));
            // Example: the default of 5 minutes gives 5 * 60 * 1000 = 300000 ms. The product is
            // computed in int before widening to long, so timeouts above 35791 minutes overflow.
            long futureInMillis = intent.getIntExtra("key_service_mode_timeout", 5) * 60 * 1000;

            // setAlarmClock, from API 23, fires exactly even in Doze; the same PendingIntent also
            // serves as the show intent. From API 19 plain set() is inexact, so setExact is used;
            // before that, set() is exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + futureInMillis, pendingIntent);
                alarmManager.setAlarmClock(ac, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + futureInMillis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + futureInMillis, pendingIntent);
            }
        }
    }

    public void stopServices(Context context) {
        logger.info("stopSchedule");

        for(Class serviceClass : serviceClasses) {
            context.stopService(new Intent(context, serviceClass));
        }

        // The alarm is cancelled only when this same receiver object set it in startServices.
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
}
