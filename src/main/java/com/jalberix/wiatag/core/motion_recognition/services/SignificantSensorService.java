/*
 * Arms the one-shot significant motion sensor on the first start request, broadcasts
 * "action_sensor_recognition" when it fires, and then stops. Unless continuous detection is set,
 * the service also stops itself after 10 seconds if no motion is seen, and onDestroy cancels the
 * trigger in either case. The class targets API 18, the level at which this sensor type and the
 * trigger API exist.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SignificantSensorService extends QueuedService {
    private Logger logger;
    private SensorManager sensorManager;
    private Sensor significantMotionSensor;
    private MotionTriggerListener triggerListener;

    public SignificantSensorService() {
        logger = LoggerFactory.getLogger(SignificantSensorService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION );

            // A missing sensor only shows a toast; onStartCommand then skips arming, and no stop
            // timer is scheduled.
            if(significantMotionSensor == null) {
                Toast.makeText(getApplicationContext(), "Significant Motion Sensor is not found on the device.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        enqueue(intent);

        // Together these checks request the trigger at most once while active is set; without a
        // sensor, this method leaves active unchanged.
        if (!active && sensorManager != null && significantMotionSensor != null) {
            active = true;
            triggerListener = new MotionTriggerListener();
            // A trigger sensor fires once and is then disabled, so one request gives at most one
            // onTrigger call.
            sensorManager.requestTriggerSensor(triggerListener, significantMotionSensor);

            if(!TrackingService.detectMotionContinuously) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 10000);
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");

        if (sensorManager != null && significantMotionSensor != null) {
            // Cancels any pending trigger so that later motion does not call back into a destroyed
            // service.
            sensorManager.cancelTriggerSensor(triggerListener, significantMotionSensor);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class MotionTriggerListener extends TriggerEventListener {
        @Override
        public void onTrigger(TriggerEvent event) {
            Intent intent = new Intent("action_sensor_recognition");
            sendBroadcast(intent);

            // Stopping after the broadcast ends detection on the first motion, even in continuous
            // mode, which only skips the timer.
            stopSelf();
        }
    }
}
