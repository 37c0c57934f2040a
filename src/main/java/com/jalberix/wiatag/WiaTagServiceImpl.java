/*
 * Runs the tracking service on top of TrackingService, filling its hooks with values from
 * SettingsStore and keeping an optional foreground notification. onCreate reads the notification
 * and power-save flags before calling super.onCreate and registers a shutdown receiver.
 * setupConnection loads the collection, sending, source, motion and filter settings into inherited
 * fields. initialize builds the notification and enters the foreground, and applyServiceConfig
 * reuses that builder to show the active modes. onStartCommand may stop a restored start that
 * falls outside the schedule, then tells the App and widgets that the service runs. onDestroy
 * reverses those steps.
 */
package com.jalberix.wiatag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.connection.ReportCallback;
import com.jalberix.wiatag.core.connection.SendOptions;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.core.location_awareness.LocationFilter;
import com.jalberix.wiatag.receivers.ScheduleReceiver;
import com.jalberix.wiatag.receivers.ShutdownReceiver;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.AnalyticsHelper;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.model.ScheduleEntity;
import com.jalberix.wiatag.util.prefs.SettingsStore;
import com.jalberix.wiatag.widgets.WidgetHelper;

import java.util.List;

public class WiaTagServiceImpl extends TrackingService {

    /**
     * Created only in initialize when notificationEnabled is true; applyServiceConfig uses it
     * under the same flag, so it is never touched while null.
     */
    private NotificationCompat.Builder notificationBuilder;
    private boolean notificationEnabled;
    private boolean powerSaveEnabled;
    private BroadcastReceiver shutdownReceiver;

    @Override
    public void onCreate() {
        // Both flags come from string settings: only "true", in any case, gives true, and null or
        // any other text gives false. They are read before super.onCreate() runs.
        notificationEnabled = Boolean.valueOf(SettingsStore.getSetting(getApplicationContext(), "notification_app_status"));
        powerSaveEnabled = Boolean.valueOf(SettingsStore.getSetting(getApplicationContext(), "enable_power_save_mode"));
        super.onCreate();

        // Registered at runtime for ACTION_SHUTDOWN and unregistered in onDestroy.
        shutdownReceiver = new ShutdownReceiver();
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    protected boolean hasFailedSendingAttempt() {
        // Reads the persisted flag that onStartCommand resets to "false" on each start.
        return Boolean.valueOf(SettingsStore.getSetting(getApplicationContext(), "failed_send_attempt"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restored start outside the schedule stops the service and goes no further.
        if (intent != null && intent.hasExtra("is_service_restored_key")) {
            if (isScheduleStopRequired()) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        ((App) getApplicationContext()).onServiceStarted();
        // If the stored first-start time lies in the future, it is pulled back to now; for
        // example, a stored 2000 with now at 1500 is set to 1500. A missing or non-numeric value
        // throws, is caught and printed, and the start continues.
        try {
            if (Long.valueOf(SettingsStore.getSetting(getApplicationContext(), "is_first_start_time")) > System.currentTimeMillis()) {
                SettingsStore.setSetting(getApplicationContext(), "is_first_start_time", String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SettingsStore.setSetting(getApplicationContext(), "failed_send_attempt", String.valueOf(false));
        // Tells widgets the service is running; onDestroy sends the matching false status.
        sendBroadcast(WidgetHelper.INSTANCE.createServiceStatusIntent(getApplicationContext(), true));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only when schedule mode is stored as exactly "true" (a case-sensitive equals, unlike
     * Boolean.valueOf elsewhere), at least one schedule exists, and the current time is outside
     * every schedule window.
     */
    private Boolean isScheduleStopRequired() {
        Boolean isScheduleEnabled = SettingsStore.getSetting(getApplicationContext(), "work_by_schedule").equals("true");
        List<ScheduleEntity> scheduleEntity = SettingsStore.getSchedules(getApplicationContext());
        Boolean isSchedulesExist = scheduleEntity.size() > 0;
        return isScheduleEnabled && isSchedulesExist && !ScheduleReceiver.isWithinSchedule(getApplicationContext());
    }

    @Override
    protected void setupConnection() {
        // Each value is parsed with Integer.valueOf, so a non-numeric stored value throws
        // NumberFormatException, which is not caught here.
        serviceMode = Integer.valueOf(SettingsStore.getSetting(this, "data_collection_mode"));
        connectMode = Integer.valueOf(SettingsStore.getSetting(this, "data_sending_mode"));
        locationSource = Integer.valueOf(SettingsStore.getSetting(this, "location_source"));
        serviceModeTimeout = Integer.valueOf(SettingsStore.getSetting(this, "data_collection_timeout"));
        connectModeTimeout = Integer.valueOf(SettingsStore.getSetting(this, "data_sending_timeout"));
        motionDetectors = Integer.valueOf(SettingsStore.getSetting(this, "motion_detectors"));
        motionTimeout = Integer.valueOf(SettingsStore.getSetting(this, "motion_detectors_timeout"));
        detectMotionContinuously = Boolean.valueOf(SettingsStore.getSetting(getApplicationContext(), "detect_motion_continuously"));

        // Power-save mode overrides the sending mode just read with the integer kept in a string
        // resource.
        if (powerSaveEnabled) {
            usePowerSaveSendingMode();
        }
        lastSendPair = SettingsStore.getCurrentStatusPair(this);
        lastStatusIndex = SettingsStore.getCurrentStatusValue(this);

        // speed change is converted from km/h to m/s
        locationFilter = new LocationFilter.Builder()
                .setMinTimeInterval(Float.valueOf(SettingsStore.getSetting(this, "filtration_min_time")).longValue() * 1000L)
                .setMinDistance(Float.valueOf(SettingsStore.getSetting(this, "filtration_min_distance")).floatValue())
                .setMinBearingChange(Float.valueOf(SettingsStore.getSetting(this, "filtration_change_in_course")))
                .setMinSpeedChange(Float.valueOf(SettingsStore.getSetting(this, "filtration_change_in_speed")) * 0.2777778F)
                .setMaxAccuracy(Float.valueOf(SettingsStore.getSetting(this, "filtration_max_accuracy")))
                .setStrict(Boolean.valueOf(SettingsStore.getSetting(this, "enable_filtration")).booleanValue()).build();

        // The motion timeout is parsed again from settings here instead of being taken from
        // motionTimeout.
        AnalyticsHelper.trackLocationSettings("Service started", locationSource, serviceMode, connectMode, serviceModeTimeout, connectModeTimeout, motionDetectors, detectMotionContinuously, Integer.valueOf(SettingsStore.getSetting(this, "motion_detectors_timeout")).intValue(), locationFilter != null);
    }

    private void usePowerSaveSendingMode() {
        // The resource text must parse as an integer that is a valid index into
        // data_sending_modes, because applyServiceConfig looks it up there.
        connectMode = Integer.valueOf(getString(R.string.power_save_data_sending_mode));
    }

    @Override
    protected void initialize() {
        // With notifications off, startForeground is never called and notificationBuilder stays
        // null.
        if (notificationEnabled) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification must belong to a channel, so the "start_service" channel
            // the builder names is created first; the NotificationChannel class exists only from
            // that level.
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("start_service", name, importance);
                nm.createNotificationChannel(mChannel);
            }

            Intent done = new Intent(this, MainActivity.class);
            // Tapping opens MainActivity; FLAG_UPDATE_CURRENT reuses an existing matching
            // PendingIntent and updates its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, done, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, "start_service")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.running_tap_to_open))
                    .setColor(getResources().getColor(R.color.color_primary))
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();
            // The assignment replaces every flag the builder set, leaving only
            // FLAG_FOREGROUND_SERVICE.
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE;


            // R.string.app_name serves as the notification id; applyServiceConfig posts under the
            // same id, so it replaces this notification instead of adding one.
            startForeground(R.string.app_name, notification);
        }
    }

    @Override
    protected void applyServiceConfig() {
        if (notificationEnabled) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle
                    .setBigContentTitle(getString(R.string.app_name))
                    .setSummaryText(getString(R.string.running_tap_to_open));

            if (powerSaveEnabled)
                inboxStyle.addLine(getString(R.string.power_save_mode) + ": " + getString(R.string.on));

            // serviceMode, connectMode and locationSource index string arrays directly, so each
            // must lie within its array's length or an ArrayIndexOutOfBoundsException is thrown;
            // serviceMode 1, for example, shows the second acquisition mode.
            inboxStyle
                    .addLine(getString(R.string.data_collection_title) + ": " + getResources().getStringArray(R.array.data_acquisition_modes)[serviceMode])
                    .addLine(getString(R.string.data_sending_title) + ": " + getResources().getStringArray(R.array.data_sending_modes)[connectMode])
                    .addLine(getString(R.string.location_source) + ": " + getResources().getStringArray(R.array.location_sources)[locationSource]);
            notificationBuilder.setStyle(inboxStyle);
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The channel is created again before posting; creating a channel whose id already
                // exists does not make a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel("start_service", name, importance);
                    nm.createNotificationChannel(mChannel);
                }
                Notification notification = notificationBuilder.build();
                notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
                nm.notify(R.string.app_name, notification);
            }
        }
    }

    /**
     * Sets the inherited static started flag, then sends a status with index 0 using the current
     * connection config; the callback receives the report outcome. It does not start the service
     * itself.
     */
    public static void startTrackingAndSendStatus(Context context, Boolean sendToServer, ReportCallback callback) {
        started = true;
        ServerReporter
                .sendStatus(context, null, null, Integer.valueOf(0), sendToServer.booleanValue(), AppUtils.buildConnectionConfig(context), null, callback);
    }

    @Override
    public void onDestroy() {
        // The null check skips unregistering when no receiver was registered.
        super.onDestroy();
        ((App) getApplicationContext()).onServiceStopped();
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
        }
        sendBroadcast(WidgetHelper.INSTANCE.createServiceStatusIntent(getApplicationContext(), false));
    }

    @Override
    protected void releaseResources() {
        ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    protected void handleMotion(String motionDetector) {
        // The detector name is sent to analytics as a screen name.
        AnalyticsHelper.trackScreen(motionDetector);
    }

    @Override
    protected ConnectionSettings createConnectionSettings() {
        // Built fresh from the current settings on every call.
        return AppUtils.buildConnectionConfig(this);
    }

    @Override
    protected SendOptions createSendOptions() {
        // Built fresh from the current settings on every call, like the connection settings above.
        return AppUtils.buildConnectionParameters(this);
    }

}
