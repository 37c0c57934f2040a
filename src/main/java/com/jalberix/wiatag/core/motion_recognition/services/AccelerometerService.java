/*
 * Watches the accelerometer for about two seconds after the service is created, and broadcasts
 * "action_accelerometer_recognition" when enough samples in that window look like shaking.
 * onCreate registers the listener and resets the counters and start time. onSensorChanged updates
 * a smoothed change in acceleration magnitude for each sample; once two seconds have passed, it
 * decides, unregisters and stops the service. onStartCommand queues the intent and does not reset
 * the window, so the window is tied to service creation rather than to each start request.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.widget.Toast;

import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccelerometerService extends QueuedService implements SensorEventListener {
    private Logger logger;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float[] lastValues;
    private float smoothedDelta;
    private int shakeCount;
    private int sampleCount;
    private long startTime;
    private float magnitude;
    private float previousMagnitude;

    public AccelerometerService() {
        logger = LoggerFactory.getLogger(AccelerometerService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

            shakeCount = 0;
            sampleCount = 0;
            smoothedDelta = 0;
            // Both magnitudes start at standard gravity, so the first sample's delta is its
            // difference from a device at rest rather than its full magnitude.
            magnitude = SensorManager.GRAVITY_EARTH;
            previousMagnitude = SensorManager.GRAVITY_EARTH;

            startTime = System.currentTimeMillis();
        } else {
            // Without an accelerometer no listener is registered, so this class never reaches its
            // own stopSelf call.
            Toast.makeText(this, "Accelerometer is not found on the device.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueue(intent);

        logger.info("onStartCommand");

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");

        sensorManager.unregisterListener(this);

        super.onDestroy();
    }

    // Shake detection: counts samples with a large smoothed magnitude change over a 2 second window
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            lastValues = sensorEvent.values.clone();

            float x = lastValues[0];
            float y = lastValues[1];
            float z = lastValues[2];

            previousMagnitude = magnitude;
            magnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = magnitude - previousMagnitude;
            // Exponential smoothing keeps 90% of the previous value and adds the new delta, so a
            // steady run of changes builds up; for example, deltas of 1.0 then 1.5 give 1.0, then
            // 0.9 + 1.5 = 2.4, which passes the threshold of 2.
            smoothedDelta = smoothedDelta * 0.9f + delta;

            sampleCount++;

            if (Math.abs(smoothedDelta) > 2f){
                shakeCount++;
            }

            // Samples keep accumulating until 2000 ms after onCreate, and the first event at or
            // past that point makes the decision.
            if(System.currentTimeMillis() - startTime < 2000){
                return;
            }

            // A broadcast needs at least two shaking samples and more than 10% of all samples; for
            // example, 3 of 25 is 0.12 and broadcasts, while 3 of 40 is 0.075 and does not. The 1.
            // forces floating-point division.
            if(shakeCount > 1 && shakeCount * 1. / sampleCount > 0.1) {
                sendBroadcast(new Intent("action_accelerometer_recognition"));
            }

            logger.info("onSensorChanged");
            // Unregistering before stopSelf keeps later events from running the decision again,
            // and onDestroy unregisters as well when the service is stopped from elsewhere.
            sensorManager.unregisterListener(this);
            stopSelf();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
