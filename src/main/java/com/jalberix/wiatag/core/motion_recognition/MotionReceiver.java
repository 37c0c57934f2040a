/*
 * Runs a repeating motion-detection cycle. Each pass reads a detector bit mask from the intent and
 * starts the matching detector services. It then sets a one-shot alarm that broadcasts the same
 * extras back to this receiver, which starts the next pass. Event services are activity
 * recognition and the significant-motion sensor; shot services are the accelerometer, Wi-Fi state
 * and cell data. MotionService drives the first pass through one long-lived instance and later
 * stops the services and the alarm.
 */
package com.jalberix.wiatag.core.motion_recognition;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.motion_recognition.services.AccelerometerService;
import com.jalberix.wiatag.core.motion_recognition.services.ActivityRecognitionService;
import com.jalberix.wiatag.core.motion_recognition.services.CollectCellsInfoService;
import com.jalberix.wiatag.core.motion_recognition.services.SignificantSensorService;
import com.jalberix.wiatag.core.motion_recognition.services.TelephonyService;
import com.jalberix.wiatag.core.motion_recognition.services.WifiStateService;
import com.jalberix.wiatag.core.motion_recognition.state.MotionPreferences;
import com.jalberix.wiatag.core.util.BaseReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MotionReceiver extends BaseReceiver {

    private AlarmManager mAlarmManager;
    private PendingIntent mAlarmIntent;
    private Logger logger = LoggerFactory.getLogger(MotionReceiver.class.getSimpleName());

    /**
     * Read from the intent only while still 0, so on a reused instance the first nonzero timeout
     * sticks even if later intents carry another value.
     */
    private int timeoutMinutes = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("onReceive");
        // Event services are skipped while motion is detected continuously. Shot services and the
        // alarm still run, so the cycle goes on.
        if (!TrackingService.detectMotionContinuously) {
            startEventMotionServices(context, intent);

        }

        startShotMotionServices(context, intent);

        rescheduleAlarm(context, intent);

    }

    public void startEventMotionServices(Context context, Intent intent) {
        logger.info("startEventMotionServices");

        // Event bits are 1 for activity recognition and 16 for the significant-motion sensor on
        // API 18 and later. Example: 19 = 16+2+1 starts both event services here and the
        // accelerometer in startShotMotionServices.
        int motionDetectors = intent.getIntExtra("key_motion_detectors", 0);

        if((motionDetectors & 1) == 1) {
            startService(context,
                    new Intent(context, ActivityRecognitionService.class));
        }

        if((motionDetectors & 16) == 16
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startService(context,
                    new Intent(context, SignificantSensorService.class));
        }
    }

    public void startShotMotionServices(Context context, Intent intent) {
        logger.info("startShotMotionServices");

        int motionDetectors = intent.getIntExtra("key_motion_detectors", 0);

        if((motionDetectors & 2) == 2) {
            startService(context,
                    new Intent(context, AccelerometerService.class));
        }

        if((motionDetectors & 4) == 4) {
            startService(context, new Intent(context, WifiStateService.class));
        }

        // Bit 8 starts one of two cell services: CollectCellsInfoService while MotionPreferences
        // holds no cells, otherwise TelephonyService.
        if((motionDetectors & 8) == 8) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Without location permission getCellLocation throws SecurityException; the stack
                // trace is printed and neither cell service starts.
                try {
                    // cell location is unavailable on devices without a GSM network
                    if (telephonyManager.getCellLocation() != null) {
                        if (MotionPreferences.getCells(context).size() == 0) {
                            startService(context,
                                    new Intent(context, CollectCellsInfoService.class));
                        } else {
                            startService(context,
                                    new Intent(context, TelephonyService.class));
                        }

                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Cancels any pending alarm for this receiver and sets a new one timeoutMinutes from now,
     * exact where the platform allows. Request code 0 with FLAG_UPDATE_CURRENT makes every call
     * share one PendingIntent whose extras are replaced, so one alarm is pending at a time.
     */
    public void rescheduleAlarm(Context context, Intent intent) {
        if (timeoutMinutes == 0) {
            timeoutMinutes = intent.getIntExtra("key_motion_timeout", 0);
        }
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receivedIntent = new Intent(context, MotionReceiver.class);
        // Both extras are copied from the incoming intent so the alarm's broadcast repeats the
        // pass with the same settings.
        receivedIntent.putExtra("key_motion_detectors",
                intent.getIntExtra("key_motion_detectors", 0));
        receivedIntent.putExtra("key_motion_timeout",
                intent.getIntExtra("key_motion_timeout", 0));
        mAlarmIntent =
                PendingIntent.getBroadcast(context, 0, receivedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        logger.info("setAlarmManager min=" + timeoutMinutes);
        // Example: 5 minutes gives 300000 ms. A timeout of 0 schedules the alarm for the current
        // time, so the next pass follows at once.
        long interval = timeoutMinutes * 60 * 1000;
        mAlarmManager.cancel(mAlarmIntent);
        // setExactAndAllowWhileIdle still fires while the device is idle on API 23 and later;
        // setExact is used from API 19, and set below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, mAlarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, mAlarmIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, mAlarmIntent);
        }
    }

    /**
     * Together with stopShotMotionServices this stops all six services the start methods can
     * launch; stopping a service that is not running has no effect.
     */
    public void stopEventMotionServices(Context context) {
        logger.info("stopEventMotionServices");
        context.stopService(new Intent(context, ActivityRecognitionService.class));
        context.stopService(new Intent(context, AccelerometerService.class));
        context.stopService(new Intent(context, SignificantSensorService.class));
    }

    public void stopShotMotionServices(Context context) {
        logger.info("stopShotMotionServices");
        context.stopService(new Intent(context, WifiStateService.class));
        context.stopService(new Intent(context, CollectCellsInfoService.class));
        context.stopService(new Intent(context, TelephonyService.class));
    }

    /**
     * Does nothing unless rescheduleAlarm has run on this instance, since only that method sets
     * mAlarmManager and mAlarmIntent.
     */
    public void stopAlarm() {
        logger.info("stopAlarm");
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mAlarmIntent);
        }
    }
}
