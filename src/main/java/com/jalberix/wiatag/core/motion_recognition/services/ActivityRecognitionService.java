/*
 * Connects a Google Play services client on creation and, once connected, requests activity
 * updates every 2000 ms, delivered to ActivityRecognitionIntentService through a PendingIntent.
 * The first start request marks the service active and, unless continuous detection is set,
 * schedules a stop after 10 seconds. onDestroy removes the updates and disconnects the client. The
 * intent service can also stop this service early after its first result.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRecognitionService extends QueuedService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private Logger logger;
    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;

    public ActivityRecognitionService() {
        logger = LoggerFactory.getLogger(ActivityRecognitionService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (apiClient != null) {
            apiClient.connect();
        } else {
            Toast.makeText(this, "ActivityRecognition.API is missing", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("onStartCommand");
        enqueue(intent);

        // While active is true, later start requests only queue their intent and do not schedule
        // another stop timer.
        if (!active){
            active = true;
            // With continuous motion detection no timer is set, and the service runs until it is stopped
            // from outside this class.
            if(!TrackingService.detectMotionContinuously) {
                // The Handler is bound to the thread calling onStartCommand, so stopSelf runs
                // there 10 seconds after the first start request.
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
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        // Updates are removed only while the client is connected; if the connection never
        // completed, no updates were requested and pendingIntent is still null.
        if (apiClient != null && apiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
            apiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        logger.info("onConnected");

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
        // connection, and that is the one removed in onDestroy.
        pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, ActivityRecognitionIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Results from this request go to the intent service, not to this class.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 2000, pendingIntent);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged, so no updates arrive and the service waits for its
        // timer or an outside stop.
        logger.info("onConnectionFailed");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
