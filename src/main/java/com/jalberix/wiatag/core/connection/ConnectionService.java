/*
 * Runs a BlackBoxUploader inside a service that gets its settings from the app's main service.
 * onCreate binds to the service class named by the application, copies the send options,
 * connection settings and connect mode from the binder, starts the uploader and unbinds. Each
 * start command is queued, wakes a waiting uploader to send again, and resets a 10 second
 * self-stop timer. The uploader's completion or error also stops the service, and onDestroy
 * disconnects.
 */
package com.jalberix.wiatag.core.connection;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.jalberix.wiatag.core.ServiceLauncher;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.util.QueuedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionService extends QueuedService {
    private Logger log = LoggerFactory.getLogger(ConnectionService.class.getSimpleName());
    private ConnectionSettings settings;
    private SendOptions sendOptions;
    private BlackBoxUploader uploader;
    private boolean keepWaiting;
    /**
     * A Handler created this way uses the looper of the constructing thread, which for a service
     * is the main thread.
     */
    private Handler handler = new Handler();
    private Runnable stopTimeout = new Runnable() {
        @Override
        public void run() {
            log.info("Connection service stopping itself by fired timeout");
            stopSelf();
        }
    };

    public ConnectionService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.info("Connection service started");
        // Settings only arrive once the binding connects, so uploader stays null until then and
        // onStartCommand has to check for it.
        bindService(new Intent(this, ((ServiceLauncher) getApplication()).getServiceClass()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                log.info("Connection service receive settings from main app service");
                sendOptions = ((TrackingService.LocalBinder) iBinder).getSendOptions();
                settings = ((TrackingService.LocalBinder) iBinder).getConnectionSettings();
                keepWaiting = ((TrackingService.LocalBinder) iBinder).isConnectMode();
                startUploader();
                // The values have already been copied out, so the binding is released right away.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int id) {
        log.info("Connection service received new command");
        enqueue(intent);
        // In waiting mode the connection is still open, so a new command only needs another pass
        // over the unsent records.
        if (uploader != null && uploader.waitingMode) {
            uploader.sendPending();
        }
        handler.removeCallbacks(stopTimeout);
        // Each command moves the stop to 10 seconds after the latest command, regardless of how
        // far the upload has got.
        handler.postDelayed(stopTimeout, 10 * 1000);
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private void startUploader() {
        // Passing true turns on the uploader's error broadcasts.
        uploader = new BlackBoxUploader(this, settings, sendOptions, keepWaiting, true, new ReportCallback() {
            @Override
            protected void onComplete() {
                super.onComplete();
                log.info("Connection service successfully unloaded black box and stopping");
                stopSelf();
            }

            @Override
            protected void onError(byte error) {
                super.onError(error);
                log.info("Connection service failure to unload black box with code " + error);
                stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {
        log.info("Connection service is destroying");
        handler.removeCallbacks(stopTimeout);
        if (uploader != null) {
            uploader.forceDisconnect();
        }
        uploader = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
