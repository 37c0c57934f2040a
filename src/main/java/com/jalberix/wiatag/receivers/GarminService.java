/*
 * Sends a command to a Garmin device through the FMI client for each start intent, taking the text
 * from the "key_garmin_command" extra. Each start queues the intent, resets a stop timer and sends
 * on a new thread. The service stops itself once 30 seconds pass without another start.
 */
package com.jalberix.wiatag.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.garmin.fmi.FmiClient;
import com.garmin.fmi.FmiCommand;
import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarminService extends QueuedService {

    private static Logger      log = LoggerFactory.getLogger(GarminService.class.getSimpleName());
    /**
     * Idle time after the last start before the service stops itself: 30 * 1000 = 30000 ms.
     */
    private static long STOP_DELAY_MS = 30 * 1000;
    private        Handler     handler;
    private        Runnable    stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any pending stop so it cannot fire after the service has been destroyed.
        handler.removeCallbacks(stopRunnable);
    }

    public GarminService() {
        // Created in the constructor, so the handler posts to the looper of the thread that
        // creates the service.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            enqueue(intent);

            // Removing and then re-posting restarts the countdown. For example, three starts 10 s
            // apart stop the service 30 s after the third.
            handler.removeCallbacks(stopRunnable);
            handler.postDelayed(stopRunnable, STOP_DELAY_MS);

            // run message sending in background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opening the client, queuing and sending all happen off the main thread;
                        // any failure is only printed, and that command is dropped.
                        FmiClient client = FmiClient.open(GarminService.this, "fmi0");
                        client.queue(new GarminCommand(intent.getStringExtra("key_garmin_command")));
                        client.send( "WiaTag",5000, null, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // A null intent comes from a sticky restart after the process was killed. There is
            // nothing to send, so the service stops.
            stopSelf();
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class GarminCommand implements FmiCommand {
        String command;
        GarminCommand (String command) {
            this.command = command;
        }

    }

}
