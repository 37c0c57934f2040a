package com.jalberix.wiatag.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Base of the app's receivers: helpers that start the services a receiver hands its work to.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * From API 26 on, a service started while the app is in the background must be a foreground
     * service. The intent is marked so that QueuedService.enqueue brings the service to the
     * foreground.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(QueuedService.EXTRA_FOREGROUND_START, true);
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
