package com.jalberix.wiatag.core.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gammagps.gammatag.R;

/**
 * Base of the services that receivers start with one job per start intent. Each onStartCommand
 * hands its intent to enqueue first.
 */
public abstract class QueuedService extends Service {
    static final String EXTRA_FOREGROUND_START = QueuedService.class.getName() + ".extra_foreground_start";

    /**
     * Set by a subclass once its first start has set up the job, so later starts do not repeat it.
     */
    protected boolean active;

    /**
     * A start made with startForegroundService (BaseReceiver.startServiceCompat) must be followed by
     * startForeground, or the system stops the app. The notification goes when the service stops.
     */
    protected void enqueue(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND_START, false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("start_service", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
            Notification notification = new NotificationCompat.Builder(this, "start_service")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            startForeground(getClass().getName().hashCode(), notification);
        }
    }
}
