package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.ServiceLauncher;
import com.jalberix.wiatag.core.TrackingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts the tracking service when it should be running but is not, for example after the
 * process was killed. The restored start carries "is_service_restored_key".
 */
public class RestoreRunningServiceReceiver extends BaseReceiver {
    private Logger logger = LoggerFactory.getLogger(RestoreRunningServiceReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TrackingService.isServiceMustBeRunning(context) && !TrackingService.isRunning(context)) {
            logger.info("restore the tracking service");
            Intent serviceIntent = new Intent(context, ((ServiceLauncher) context.getApplicationContext()).getServiceClass());
            serviceIntent.putExtra("is_service_restored_key", true);
            startServiceCompat(context, serviceIntent);
        }
    }
}
