/*
 * Base for the provider-specific location services. It builds the PendingIntent through which
 * fixes reach LocationHandlerIntentService, keeps the send options from the latest start intent,
 * and can stop itself on a timer. Subclasses call super.onCreate() first so that pendingIntent
 * exists before they register it with a provider.
 */
package com.jalberix.wiatag.core.location_awareness;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jalberix.wiatag.core.connection.SendOptions;
import com.jalberix.wiatag.core.location_awareness.services.LocationHandlerIntentService;
import com.jalberix.wiatag.core.util.QueuedService;

public abstract class LocationService extends QueuedService {
    public static String positionDataExtra = LocationService.class.getName() + ".extra_position_data";
    private Handler handler;
    /**
     * Posted 70 s after a start intent carrying key_stop_itself. Clearing handler makes the later
     * onDestroy skip removeCallbacks.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
            handler = null;
        }
    };
    protected PendingIntent pendingIntent;
    protected SendOptions connectionInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, LocationHandlerIntentService.class);
        pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueue(intent);

        connectionInfo = intent.getParcelableExtra(positionDataExtra);

        if (intent.getBooleanExtra("key_stop_itself", false)) {
            handler = new Handler();
            handler.postDelayed(stopRunnable, 70000L);
        }

        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so the send options and the stop flag return.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacks(stopRunnable);
    }
}
