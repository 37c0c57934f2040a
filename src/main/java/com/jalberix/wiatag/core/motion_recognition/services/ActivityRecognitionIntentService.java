/*
 * Receives activity recognition results delivered through the PendingIntent that
 * ActivityRecognitionService registers, and broadcasts "action_activity_recognition" when the most
 * probable activity counts as movement. Unless continuous motion detection is set, the first
 * result stops the requesting service, whose onDestroy removes the update request.
 */
package com.jalberix.wiatag.core.motion_recognition.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalberix.wiatag.core.TrackingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRecognitionIntentService extends IntentService {
    private Logger logger;

    public ActivityRecognitionIntentService() {
        super("Activity Recognition Service");

        logger = LoggerFactory.getLogger(ActivityRecognitionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.info("onHandleIntent");

        // Intents without a recognition result are ignored and leave ActivityRecognitionService
        // running.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            if(isMovingActivity(mostProbableActivity.getType())) {
                sendBroadcast(new Intent("action_activity_recognition"));
            }

            // Updates keep arriving until the requesting service stops. While
            // TrackingService.detectMotionContinuously is set, that service is left running.
            if(!TrackingService.detectMotionContinuously) {
                stopService(new Intent(this, ActivityRecognitionService.class));
            }
        }
    }

    /**
     * Every type except STILL, UNKNOWN and TILTING counts as movement, so any other detected type
     * triggers the broadcast.
     */
    private boolean isMovingActivity(int type) {
        switch (type) {
            case DetectedActivity.STILL:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.TILTING:
                return false;
        }

        return true;
    }

}
