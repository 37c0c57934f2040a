/*
 * Runs an Android service that ties together location collection, server connection and a
 * motion-based idle mode, leaving settings, sending details and motion handling to subclasses
 * through abstract hooks. onCreate marks the service as required in preferences, calls initialize,
 * registers the local location receiver and the motion receiver, and logs a status event.
 * onStartCommand calls setupConnection and applyServiceConfig before startServiceMode, which reads
 * the protected mode fields. In service mode 2 a handler runs an idle check every three minutes:
 * it stops collection and starts MotionService, and a motion broadcast reverses that.
 */
package com.jalberix.wiatag.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.jalberix.wiatag.core.connection.ConnectionReceiver;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.connection.SendOptions;
import com.jalberix.wiatag.core.location_awareness.LocationFilter;
import com.jalberix.wiatag.core.location_awareness.LocationService;
import com.jalberix.wiatag.core.location_awareness.LocationServicesReceiver;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.motion_recognition.MotionService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.storage.LocationListener;
import com.jalberix.wiatag.core.util.ConfigSerializer;
import com.jalberix.wiatag.core.util.DeviceUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TrackingService extends Service {

    /**
     * Not read or written anywhere in this class.
     */
    public static Integer lastStatusIndex;
    /**
     * Every status event this class logs passes this value as the last argument of
     * insertStatusEvent.
     */
    public static Integer currentServiceMode;

    public static boolean detectMotionContinuously = false;
    /**
     * Set by startTracking and cleared by both onStartCommand and onDestroy; volatile so reads
     * from other threads see the latest write.
     */
    protected static volatile boolean started = false;
    public static Pair<String, String> lastSendPair;

    /**
     * In-memory only, so it is false in a fresh process even when the stored preference below
     * still says the service must run.
     */
    private static volatile boolean running = false;
    private Logger logger = LoggerFactory.getLogger(TrackingService.class.getSimpleName());
    /**
     * Created while the service is constructed, so posted runnables run on that thread's looper
     * rather than on the database executor thread.
     */
    private Handler handler = new Handler();

    public static LocationFilter locationFilter;

    /**
     * Read by startConnection and the network receiver: values 0 and 1 start a connection, and any
     * other value starts none.
     */
    protected int connectMode;
    protected int connectModeTimeout;

    protected int motionDetectors;
    protected int motionTimeout;

    protected int locationSource;

    /**
     * Value 2 makes startServiceMode schedule the periodic idle check; it is also forwarded to the
     * location receiver with its timeout.
     */
    protected int serviceMode;
    protected int serviceModeTimeout;

    public static Integer getCurrentServiceMode() {
        return currentServiceMode;
    }

    /**
     * The context argument is ignored; the answer comes from the static flag, which is only valid
     * within this process.
     */
    public static boolean isRunning(Context context) {
        return running;
    }

    /**
     * Persisted counterpart of running: written true in onCreate and false in onDestroy, so it
     * outlives a killed process, unlike the static flag.
     */
    public static boolean isServiceMustBeRunning(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE);
        return preferences.getBoolean("is_service_must_be_running", false);
    }

    /**
     * Carries no extras, so receivers have to call isRunning or isServiceMustBeRunning to learn
     * the new state.
     */
    private void sendStatusBroadcast() {
        Intent localIntent = new Intent();
        localIntent.setAction("action_update_service_status");
        sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
        running = true;
        // commit writes synchronously, so the flag is on disk before initialization continues.
        getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE).edit().putBoolean("is_service_must_be_running", true).commit();
        sendStatusBroadcast();
        initialize();
        registerLocationReceiver();
        registerMotionReceiver();
        // Opens the database singleton on its executor; getInstance is synchronized, so the call
        // below either waits for this one or creates the instance itself.
        LocationDatabase.executor.execute(new Runnable() {
            @Override
            public void run() {
                LocationDatabase.getInstance(getApplicationContext());
            }
        });
        // Logs a service-on event with value 1; it is stored only when the subclass's send options
        // report pending as true.
        LocationDatabase.getInstance(this).insertStatusEvent(null, null, 1, createSendOptions().getPending(), getCurrentServiceMode());
    }

    protected abstract void initialize();

    protected abstract void releaseResources();

    @Override
    public IBinder onBind(Intent intent) {
        // The binder works only for clients in the same process, which then call the subclass
        // factories through it.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        logger.info("onStartCommand");
        // These two hooks run before startServiceMode because it reads the mode, timeout and
        // source fields that the configuration fills.
        setupConnection();
        applyServiceConfig();
        startServiceMode();
        // The work time is given in minutes; for example, 15 becomes 15 * 60 * 1000 = 900000 ms
        // before stopSelf is posted.
        if (intent != null && intent.getIntExtra("service_work_time_min_extra", 0) > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, intent.getIntExtra("service_work_time_min_extra", 0) * 60 * 1000);
        }
        // Connectivity changes drive the network receiver, which retries sending after a failed
        // attempt once the network is back.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // The per-instance restored flag limits the crash-status event (crash value true) to one
        // per service instance.
        if (!restored && intent.hasExtra("is_service_restored_key")) {
            restored = true;
            LocationDatabase.getInstance(this).insertStatusEvent(null, true, null, createSendOptions().getPending(), getCurrentServiceMode());
        }
        running = true;
        started = false;
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so its extras are seen again.
        return START_REDELIVER_INTENT;
    }

    protected abstract void setupConnection();

    protected abstract void applyServiceConfig();

    /**
     * Collection and connection start on every start command; only mode 2 adds the idle check,
     * whose first run comes three minutes later.
     */
    private void startServiceMode() {
        logger.info("Start service mode");
        startDataCollection();
        startConnection();
        switch (serviceMode) {
            case 2:
                startIdleCheck();
                break;
            default:
                break;
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Static so it can be called without a service instance; it logs a service-on event with value
     * 0, stored only when isService is true.
     */
    public static void startTracking(Context context, Boolean isService) {
        started = true;
        LocationDatabase.getInstance(context).insertStatusEvent(null, null, 0, isService, getCurrentServiceMode());
    }

    @Override
    public void onDestroy() {
        running = false;
        started = false;
        getSharedPreferences(TrackingService.class.getSimpleName(), MODE_PRIVATE).edit().putBoolean("is_service_must_be_running", false).commit();
        // The network receiver is registered only in onStartCommand, so a destroy without a prior
        // start command would make unregisterReceiver throw.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Receivers go first and the idle check is removed before collection stops, so no motion
        // broadcast or pending check can restart collection during teardown.
        unregisterLocationReceiver();
        unregisterMotionReceiver();
        stopIdleCheck();
        stopMotionService();
        stopDataCollection();
        stopConnection();
        releaseResources();
        // true removes the foreground notification together with the foreground state.
        stopForeground(true);
        logger.info("onDestroy");
        sendStatusBroadcast();
        super.onDestroy();
    }

    /**
     * Acts only when the subclass reports a failed send and the device is connected. In modes 0
     * and 1 it adds the connection extras to the incoming connectivity intent and hands that
     * intent to ConnectionReceiver.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean hasFailedAttempt = hasFailedSendingAttempt();
            logger.info("Network changed -> isThereFailedSendingAttempt " + hasFailedAttempt);
            if (hasFailedAttempt && DeviceUtils.isNetworkConnected(getApplicationContext())) {
                switch (connectMode) {
                    case 0:
                    case 1:
                        logger.info("Network connected -> send earlier failed to send messages");
                        intent.putExtras(createConnectionIntent());
                        ConnectionReceiver.startConnection(getApplicationContext(), intent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    protected abstract boolean hasFailedSendingAttempt();

    /**
     * Explicit intent to ConnectionReceiver carrying the current connect mode and its timeout.
     */
    private Intent createConnectionIntent() {
        Intent connectionIntent = new Intent(getApplicationContext(), ConnectionReceiver.class);
        connectionIntent.putExtra("key_connect_mode", connectMode);
        connectionIntent.putExtra("key_connect_mode_timeout", connectModeTimeout);
        return connectionIntent;
    }

    /**
     * Mode 0 connects now and also subscribes to database inserts, so every new row triggers
     * another connection; mode 1 connects only this once.
     */
    private void startConnection() {
        Intent connectionIntent = createConnectionIntent();
        switch (connectMode) {
            case 0:
                ConnectionReceiver.startConnection(getApplicationContext(), connectionIntent);
                LocationDatabase.getInstance(getApplicationContext()).addListener(locationListener);
                break;
            case 1:
                ConnectionReceiver.startConnection(getApplicationContext(), connectionIntent);
                break;
            default:
                break;
        }
    }

    private void stopConnection() {
        // Removes the listener whatever the mode; removing a listener that was never added changes
        // nothing.
        LocationDatabase.getInstance(getApplicationContext()).removeListener(locationListener);
        ConnectionReceiver.stopConnection(getApplicationContext());
    }

    private LocationServicesReceiver locationReceiver;

    private void startDataCollection() {
        // A global broadcast restricted to holders of the data-collection permission, sent in
        // addition to the local start request below.
        sendBroadcast(new Intent("com.jalberix.wiatag.START_DATA_COLLECTION"), "com.jalberix.wiatag.RECEIVE_DATA_COLLECTION_EVENTS");
        Intent locationReceiverIntent = new Intent();
        locationReceiverIntent.setAction("action_start");
        locationReceiverIntent.putExtra("key_service_mode", serviceMode);
        locationReceiverIntent.putExtra("key_service_mode_timeout", serviceModeTimeout);
        locationReceiverIntent.putExtra("key_location_source", locationSource);
        SendOptions sendOptions = createSendOptions();
        // The send options are serialized to bytes so they can travel as a single intent extra to
        // the location receiver.
        byte[] serializedSettings = ConfigSerializer.serialize(sendOptions);
        locationReceiverIntent.putExtra(LocationService.positionDataExtra, serializedSettings);
        // A local broadcast, delivered in-process to the receiver registered in onCreate under the
        // same action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(locationReceiverIntent);
    }

    private void stopDataCollection() {
        sendBroadcast(new Intent("com.jalberix.wiatag.STOP_DATA_COLLECTION"), "com.jalberix.wiatag.RECEIVE_DATA_COLLECTION_EVENTS");
        // Depends on registerLocationReceiver having run in onCreate; otherwise the field is still
        // null here.
        locationReceiver.stopServices(this);
    }

    private void startMotionService() {
        // MotionService receives the detector selection and timeout that the subclass
        // configuration set.
        Intent smartModeIntent = new Intent(this, MotionService.class);
        smartModeIntent.putExtra("key_motion_detectors", motionDetectors);
        smartModeIntent.putExtra("key_motion_timeout", motionTimeout);
        startService(smartModeIntent);
    }

    private void stopMotionService() {
        stopService(new Intent(this, MotionService.class));
    }

    private void registerLocationReceiver() {
        locationReceiver = new LocationServicesReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start");
        // Registered with LocalBroadcastManager, so action_start intents from other apps never
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
    }

    private void unregisterLocationReceiver() {
        if (locationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    private boolean restored = false;

    protected abstract SendOptions createSendOptions();

    /**
     * Database inserts call listeners on the executor thread; posting to the handler moves the
     * connection start onto the service's looper thread.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocation(final LocationEntity entity) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logger.info("Received new location at continuous connection mode with entity " + entity.toString());
                    ConnectionReceiver.startConnection(getApplicationContext(), createConnectionIntent());
                }
            });
        }
    };

    /**
     * Looks at the newest row whose flags have bit 2 set. If it is under 180000 ms (three minutes)
     * old, it loads every row from the last three minutes and goes idle only when none has a speed
     * above zero; rows without a location count as zero speed. If there is no such row, or it is
     * older (for example 200000 ms), it goes idle at once. The callbacks run on the database
     * executor thread.
     */
    private Runnable idleCheckRunnable = new Runnable() {
        @Override
        public void run() {
            logger.info("mCheckForIdleRunnable");
            LocationDatabase.getInstance(getApplicationContext()).getLatestLocation(new LocationDatabase.SingleLocationCallback() {
                @Override
                public void onLocation(LocationEntity entity) {
                    if (entity != null && System.currentTimeMillis() - entity.getDeviceTime() < 180000L) {
                        LocationDatabase.getInstance(getApplicationContext()).getLocationsSince(
                                180000L, new LocationDatabase.LocationsCallback() {
                                    @Override
                                    public void onLocations(ArrayList<LocationEntity> locations) {
                                        // An empty result leaves the service active; only a
                                        // non-empty set of zero-speed rows leads to idle.
                                        if (locations.size() > 0) {
                                            boolean isZeroSpeed = true;
                                            for (LocationEntity entity : locations) {
                                                if (entity.getLocation() != null && entity.getLocation().getSpeed() > 0.0f) {
                                                    isZeroSpeed = false;
                                                    break;
                                                }
                                            }
                                            if (isZeroSpeed) {
                                                logger.info("mCheckForIdleRunnable zeroSpeed");
                                                enterIdleMode();
                                            }
                                        }
                                    }
                                });
                    } else {
                        logger.info("mCheckForIdleRunnable noNewPosition");
                        enterIdleMode();
                    }
                }
            });
            // Reschedules itself at once, before the asynchronous callbacks finish; enterIdleMode
            // later cancels that repost through stopIdleCheck.
            startIdleCheck();
        }
    };

    private void registerMotionReceiver() {
        // Registered as a global receiver. exitIdleMode runs on every motion broadcast, whether or
        // not idle mode was entered, and restarts collection and the idle check.
        motionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleMotion(intent.getStringExtra("motion_key"));
                logger.info("mMotionReceiver ACTION_MOTION_OCCURRED");
                exitIdleMode();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_motion_occurred");
        registerReceiver(motionReceiver, filter);
    }

    private void unregisterMotionReceiver() {
        if (motionReceiver != null) unregisterReceiver(motionReceiver);
    }

    private BroadcastReceiver motionReceiver;

    protected abstract void handleMotion(String motionString);

    private void startIdleCheck() {
        logger.info("startCheckingForIdle");
        // 3 * 60 * 1000 = 180000 ms, the same window the idle check uses for fresh positions.
        handler.postDelayed(idleCheckRunnable, 3 * 60 * 1000L);
    }

    private void stopIdleCheck() {
        logger.info("stopCheckingForIdle");
        handler.removeCallbacks(idleCheckRunnable);
    }

    /**
     * Hands detection over to MotionService, stops location collection and stops the periodic
     * check until motion brings collection back.
     */
    private void enterIdleMode() {
        logger.info("enterSmartIdleMode");
        startMotionService();
        stopDataCollection();
        stopIdleCheck();
    }

    /**
     * Reverses enterIdleMode and restarts the three-minute check timer.
     */
    private void exitIdleMode() {
        logger.info("exitSmartIdleMode");
        startDataCollection();
        stopMotionService();
        startIdleCheck();
    }

    private LocalBinder binder = new LocalBinder();

    /**
     * Each call builds fresh objects through the subclass factories; isConnectMode is true only
     * for connect mode 0.
     */
    public class LocalBinder extends Binder {

        public SendOptions getSendOptions() {
            return createSendOptions();
        }

        public ConnectionSettings getConnectionSettings() {
            return createConnectionSettings();
        }

        public boolean isConnectMode() {
            return connectMode == 0;
        }
    }

    protected abstract ConnectionSettings createConnectionSettings();
}
