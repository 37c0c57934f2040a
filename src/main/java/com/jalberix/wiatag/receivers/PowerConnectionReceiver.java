/*
 * Starts the application's tracking service when external power is connected and stops it when
 * power is disconnected. The application object must implement ServiceLauncher, which supplies the
 * service class and the stop routine.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalberix.wiatag.core.ServiceLauncher;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private static Logger log = LoggerFactory.getLogger(BaseReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every power broadcast first pings RestoreRunningServiceReceiver, before the action is
        // checked.
        context.sendBroadcast(new Intent(context, RestoreRunningServiceReceiver.class));

        log.warn("PowerConnectionReceiver onReceive");
        ServiceLauncher sl = (ServiceLauncher) context.getApplicationContext();
        Intent i = new Intent(context, sl.getServiceClass());
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            // From Android O, a service started from the background has to be started as a
            // foreground service.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            ((ServiceLauncher) context.getApplicationContext()).stop(context);
        }
    }
}
