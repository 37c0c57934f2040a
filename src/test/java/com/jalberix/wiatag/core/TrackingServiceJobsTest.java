/*
 * Robolectric tests that drive the tracking stack through its services, broadcasts, alarms and
 * location store, one job per test. Each test starts tracking the way the app does, then steps
 * each service by hand with run and waits for the next one with started. It then checks
 * broadcasts, scheduled alarms, stored rows and stopped services. The store works on its own
 * executor thread while the services post to the main looper, so the helpers take turns idling the
 * main looper and polling or latching on that executor. Every controller that run creates is kept
 * in running and destroyed after the test, before a final drain.
 */
package com.jalberix.wiatag.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.core.connection.ConnectionService;
import com.jalberix.wiatag.core.location_awareness.LocationFilter;
import com.jalberix.wiatag.core.location_awareness.LocationServicesReceiver;
import com.jalberix.wiatag.core.location_awareness.services.FusedLocationService;
import com.jalberix.wiatag.core.location_awareness.services.GPSLocationService;
import com.jalberix.wiatag.core.location_awareness.services.LocationHandlerIntentService;
import com.jalberix.wiatag.core.location_awareness.services.NetworkLocationService;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.motion_recognition.MotionReceiver;
import com.jalberix.wiatag.core.motion_recognition.MotionService;
import com.jalberix.wiatag.core.motion_recognition.services.AccelerometerService;
import com.jalberix.wiatag.core.motion_recognition.services.WifiStateService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.storage.LocationListener;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Tracking jobs run through the service as the app starts it (App as ServiceLauncher). */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceJobsTest {
    private Application app;
    /**
     * Filled by run and emptied by stop; tearDown destroys whatever is left in it.
     */
    private final List<ServiceController<?>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops the store singleton and the other shared statics, so each test opens its own store
        // on its own application.
        TestSupport.resetStatics();
        // Both static flags go back to false, so a test that ended with tracking on cannot leave
        // the next one seeing the service as running or started.
        for (String name : new String[]{"running", "started"}) {
            Field field = TrackingService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        // A static, so it is set to its off value before every test rather than carried over from
        // the last one.
        TrackingService.detectMotionContinuously = false;
        // the local broadcast singleton would keep the first test's application
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        // Robolectric hands each test a new application, and every helper below reads services,
        // broadcasts and alarms through it.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed newest first, so services started later go down before the ones that started
        // them.
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).destroy();
        }
        // Work that the destroyed services queued on the store is finished before the next test
        // resets the statics under it.
        drain();
    }

    // TRACKING-1
    @Test
    public void trackingStartsFromTheAppWithNotificationCollectionAndSending() throws Exception {
        // Turns on status rows, so starting tracking gives ConnectionService something stored to
        // send.
        SettingsStore.setSetting(app, "send_location_service_status", "true");
        ServiceController<WiaTagServiceImpl> service = startTracking();

        assertTrue(TrackingService.isServiceMustBeRunning(app));
        // Each broadcast check idles the main looper first, so broadcasts posted during start are
        // counted.
        assertTrue(broadcast("action_update_service_status"));
        assertTrue(broadcast("com.jalberix.wiatag.START_DATA_COLLECTION"));
        // The service runs in the foreground, and its notification uses the start_service channel.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("start_service", notification.getChannelId());
        // source 0 (fused) without Play Services: the service says so and gets no fixes
        run(FusedLocationService.class, started(FusedLocationService.class));
        assertEquals("Google Play Services is not available.", ShadowToast.getTextOfLatestToast());
        // sending mode 1: the stored service-on row is sent now and an alarm resends later
        started(ConnectionService.class);
        assertNotNull(alarmTo(null, "com.jalberix.wiatag.CONNECTION"));

        // Removing the service from running before destroying it keeps tearDown from destroying it
        // a second time.
        stop(service);
        assertFalse(TrackingService.isServiceMustBeRunning(app));
        assertTrue(broadcast("com.jalberix.wiatag.STOP_DATA_COLLECTION"));
        // stopped takes entries off the stopped-service queue, so a second call would no longer
        // see FusedLocationService.
        assertTrue(stopped(FusedLocationService.class));
    }

    // TRACKING-2, with the filter's accuracy, time and distance rules
    @Test
    public void trackingStoresGpsAndNetworkFixesThatPassTheFilter() throws Exception {
        // Source 3 starts both the GPS and the network source services, as the two started calls
        // below require.
        SettingsStore.setSetting(app, "location_source", "3");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turned on so that network locations are handed to the listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startTracking();
        run(GPSLocationService.class, started(GPSLocationService.class));
        run(NetworkLocationService.class, started(NetworkLocationService.class));
        // Created with no intent and so not started here; feed starts it once per location with
        // the intent the source service sent.
        ServiceController<LocationHandlerIntentService> handler =
                run(LocationHandlerIntentService.class, null);

        // Only the time gaps between the locations matter to the filter; this base value is
        // arbitrary.
        long t = 1_700_000_000_000L;
        // The first location has no earlier one to compare with, and accuracy 10 is within the 30
        // m limit, so exactly 1 row is stored.
        feed(manager, handler, fix("gps", 53.9000, 10, t, 0), 1);
        feed(manager, handler, fix("gps", 53.9200, 50, t + 60_000, 0), -1);    // accuracy 50 > 30 m
        // A count of -1 skips the wait; that nothing was stored is proved when the next positive
        // count is reached exactly.
        feed(manager, handler, fix("network", 53.9010, 20, t + 10_000, 0), -1); // 111 m, 10 s
        feed(manager, handler, fix("network", 53.9100, 20, t + 20_000, 0), 2); // 1.1 km
        // Same latitude as the stored network row, so distance does not pass it; the time gap
        // since that row does.
        feed(manager, handler, fix("gps", 53.9100, 5, t + 60_000, 0), 3);       // 40 s later

        // The rows come back in the order they were stored, as the provider checks show.
        List<LocationEntity> rows = LocationDatabase.getInstance(app).queryUnsentLocations(-1);
        assertEquals(3, rows.size());
        assertEquals("gps", rows.get(0).getLocation().getProvider());
        assertEquals("network", rows.get(1).getLocation().getProvider());
        assertEquals(53.91, rows.get(2).getLocation().getLatitude(), 1e-9);
        assertTrue(rows.get(2).hasFlag(2));
    }

    // TRACKING-3
    @Test
    public void trackingMotionServiceTurnsAWifiChangeSeenOnItsAlarmIntoMotion() throws Exception {
        // Detector value 4 is the one that starts WifiStateService, as the started call below
        // requires.
        Intent intent = new Intent(app, MotionService.class)
                .putExtra("key_motion_detectors", 4).putExtra("key_motion_timeout", 1);
        run(MotionService.class, intent).startCommand(0, 2); // started again, e.g. by the next idle check
        run(WifiStateService.class, started(WifiStateService.class));
        // The first look at the Wi-Fi state is only a starting point and announces no motion.
        assertFalse(broadcast("action_motion_occurred"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi now reports connected, which differs from the state seen on the first run.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so that started below finds the start caused by the alarm, not the earlier one.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The motion alarm goes to MotionReceiver, and idling the looper delivers it.
        alarms.fireAlarm(alarmTo(MotionReceiver.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        // The second run of WifiStateService compares against the first state and sees the change.
        run(WifiStateService.class, started(WifiStateService.class));

        Intent motion = lastBroadcast("action_motion_occurred");
        assertEquals("action_wifi_state_change", motion.getStringExtra("motion_key"));
        // Exactly one motion broadcast, so neither the repeated MotionService start nor the second
        // run announces twice.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "action_motion_occurred".equals(i.getAction())).count());
    }

    // TRACKING-4: no fix for 3 minutes -> motion detection; a shake -> collection again
    @Test
    public void trackingIdlesWithoutFixesAndAShakeWakesCollection() throws Exception {
        // Detector value 2 selects the accelerometer, as the AccelerometerService start below
        // shows.
        SettingsStore.setSetting(app, "motion_detectors", "2");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer unless one is added.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startTracking();
        shadowOf(app).clearStartedServices();

        // Three minutes of main-looper time pass with no locations, so the idle check starts
        // MotionService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Intent motion = started(MotionService.class);
        drain();
        // The detector setting reaches MotionService as its intent extra.
        assertEquals(2, motion.getIntExtra("key_motion_detectors", 0));
        assertTrue(stopped(FusedLocationService.class));
        run(MotionService.class, motion);
        ServiceController<AccelerometerService> shake = run(AccelerometerService.class, started(AccelerometerService.class));
        shadowOf(app).clearStartedServices();

        // shaking: samples swing around gravity until the 2 s window ends and the service decides
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Up to 400 samples 10 ms apart give about 4 s of real time, twice the window; the loop
        // stops early once the service has stopped itself.
        for (int i = 0; i < 400 && !shadowOf(shake.get()).isStoppedBySelf(); i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, i % 2 == 0 ? 20f : 5f}).setTimestamp(i).build());
            Thread.sleep(10);
        }
        // Runs the main-thread work the service posted when it decided.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("action_accelerometer_recognition", lastBroadcast("action_motion_occurred").getStringExtra("motion_key"));
        started(FusedLocationService.class);
        // Motion brings collection back and ends motion detection.
        assertTrue(stopped(MotionService.class));
    }

    // TRACKING-4, the check's branches over fresh fixes: all standing -> idle; one moving -> stay
    @Test
    public void trackingIdleCheckIdlesWhenFixesStandAndStaysWhileMoving() throws Exception {
        startTracking();
        LocationDatabase database = LocationDatabase.getInstance(app);
        database.insertLocation(row(5f, -200_000L));  // moving, but before the 180 s window
        // A standing row 10 s old; with the older moving row outside the window, every row in the
        // window is standing, so the check idles.
        database.insertLocation(row(0f, -10_000L));
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        started(MotionService.class);
        // Lets the store queries behind the idle check finish before the motion broadcast is sent.
        drain();

        // a detector's motion restarts collection and the check
        app.sendBroadcast(new Intent("action_motion_occurred"));
        started(FusedLocationService.class);
        // A moving row stamped now falls inside the next check's window.
        database.insertLocation(row(5f, 0L));
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        drain();
        // startedNow checks once instead of waiting, because started would time out and fail when,
        // as expected here, nothing is started.
        assertFalse(startedNow(MotionService.class));
    }

    // TRACKING-5
    @Test
    public void trackingRecordsServiceOnRestoreAndStartRows() throws Exception {
        SettingsStore.setSetting(app, "send_location_service_status", "true");
        // This stored flag marks tracking as wanted, so the restore receiver starts the service.
        app.getSharedPreferences("TrackingService", Context.MODE_PRIVATE).edit()
                .putBoolean("is_service_must_be_running", true).commit();
        // An explicit broadcast, delivered only to RestoreRunningServiceReceiver.
        app.sendBroadcast(new Intent(app, RestoreRunningServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restore = started(WiaTagServiceImpl.class);
        // The restore extra tells the service that it was restarted and not started by the user.
        assertTrue(restore.getBooleanExtra("is_service_restored_key", false));
        run(WiaTagServiceImpl.class, restore);
        TrackingService.startTracking(app, true);
        drain();

        List<LocationEntity> rows = LocationDatabase.getInstance(app).queryUnsentLocations(-1);
        // Three status rows, in the order the restore and the start stored them.
        assertEquals(3, rows.size());
        assertEquals("s_on=1", param(rows.get(0)));
        assertEquals("cr=1", param(rows.get(1)));
        assertEquals("s_on=0", param(rows.get(2)));
        assertEquals(8, rows.get(2).getFlags());
        assertTrue(TrackingService.isStarted());
    }

    // TRACKING-6
    @Test
    public void trackingStoreSavesNotifiesPagesChatRowsAndClears() throws Exception {
        LocationDatabase database = LocationDatabase.getInstance(app);
        // The listener can be called off the test thread, so a thread-safe list collects what it
        // hears.
        final List<LocationEntity> heard = new CopyOnWriteArrayList<>();
        database.addListener(new LocationListener() {
            @Override
            public void onLocation(LocationEntity entity) {
                heard.add(entity);
            }
        });
        database.saveLocation(row(0f, 0L));
        for (int i = 1; i <= 3; i++) {
            // Chat rows with device times 1000, 2000 and 3000 ms and texts m1 to m3.
            LocationEntity chat = new LocationEntity(null, 1000L * i, -1, null, null, -1, -1, null);
            chat.setFlags(4);
            chat.addTextParameter("text", "m" + i);
            database.saveLocation(chat);
        }
        drain();
        // One location row and three chat rows give 4.
        assertEquals(4, heard.size());
        // A row already has its store id by the time the listener hears of it.
        assertTrue(heard.get(3).getId() > 0);

        final List<LocationEntity> page = new CopyOnWriteArrayList<>();
        // Counts down once for the page and once for the clear.
        final CountDownLatch done = new CountDownLatch(2);
        // Only device times below 3000 qualify: the chat rows at 1000 and 2000. The one at 3000
        // and the row stamped now fall outside, and the limit of 5 is not reached.
        database.getLocationsBefore(3000L, 5, new LocationDatabase.LocationsCallback() {
            @Override
            public void onLocations(ArrayList<LocationEntity> locations) {
                page.addAll(locations);
                done.countDown();
            }
        });
        // Queued after the page query on the same store thread, so the page still sees the rows
        // that this then removes.
        database.clearLocations(new LocationDatabase.ClearCallback() {
            @Override
            public void onCleared() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, page.size());
        assertEquals("m1", page.get(0).getTextParameter("text"));
        assertEquals("m2", page.get(1).getTextParameter("text"));
        // After the clear the store has no latest row at all.
        assertNull(database.findLatestLocation());
    }

    // TRACKING-6 rules: hourly cleanup takes sent non-chat rows older than 1 h; opening the
    // store purges sent rows older than 30 days but keeps the newest row
    @Test
    public void trackingStoreCleanupRules() throws Exception {
        long now = System.currentTimeMillis();
        LocationDatabase database = LocationDatabase.getInstance(app);
        // Flags 2 | 1 = 3: a sent row two hours old and not a chat row, so the hourly rule applies
        // to it.
        LocationEntity oldSent = sent(now - 2 * 3600_000L, 2);
        LocationEntity oldChat = sent(now - 2 * 3600_000L, 4);
        LocationEntity newSent = sent(now, 2);
        for (LocationEntity entity : new LocationEntity[]{oldSent, oldChat, newSent}) {
            database.insertLocation(entity);
        }
        List<LocationEntity> all = new ArrayList<>();
        all.add(oldSent);
        // As the asserts show, updating rows runs the hourly cleanup: the two-hour-old non-chat
        // row goes and the chat row stays.
        database.updateLocations(all);
        assertNull(database.findLocationById(oldSent.getId()));
        assertNotNull(database.findLocationById(oldChat.getId()));

        // 40 days, past the 30-day limit that applies when the store opens.
        LocationEntity ancient = sent(now - 40 * 86400_000L, 4);
        LocationEntity ancientLast = sent(now - 40 * 86400_000L, 4);
        database.insertLocation(ancient);
        database.insertLocation(ancientLast);
        // Dropping the singleton makes the next getInstance open the store again, and that opening
        // runs the purge.
        TestSupport.resetStatics();
        database = LocationDatabase.getInstance(app);
        assertNull(database.findLocationById(ancient.getId()));
        // As old as ancient, but inserted last, and it survives; the row stamped now also stays.
        assertNotNull(database.findLocationById(ancientLast.getId()));
        assertNotNull(database.findLocationById(newSent.getId()));
    }

    // TRACKING-7, with sending mode 0: every stored fix starts the sender
    @Test
    public void trackingHelpersReportTheServiceAndItsBinder() throws Exception {
        SettingsStore.setSetting(app, "data_sending_mode", "0");
        assertFalse(TrackingService.isRunning(app));
        ServiceController<WiaTagServiceImpl> service = startTracking();
        assertTrue(TrackingService.isRunning(app));
        assertTrue(TrackingService.isServiceMustBeRunning(app));
        // Starting through the launcher alone leaves isStarted false; the restore test reaches
        // true through TrackingService.startTracking.
        assertFalse(TrackingService.isStarted());
        assertNull(TrackingService.getCurrentServiceMode());
        // Binding needs no extras; the binder is cast to reach the service's settings.
        TrackingService.LocalBinder binder = (TrackingService.LocalBinder) service.get().onBind(new Intent());
        assertTrue(binder.isConnectMode());
        assertNotNull(binder.getSendOptions());
        assertNotNull(binder.getConnectionSettings());

        shadowOf(app).clearStartedServices();
        // With sending mode 0, this one save is enough to start ConnectionService.
        LocationDatabase.getInstance(app).saveLocation(row(1f, 0L));
        drain();
        started(ConnectionService.class);

        stop(service);
        assertFalse(TrackingService.isRunning(app));
        assertFalse(TrackingService.isServiceMustBeRunning(app));
    }

    // service mode 1: sources stop themselves after 70 s, an alarm starts them again, stopping
    // tracking cancels that alarm
    @Test
    public void trackingPeriodicModeStopsSourcesAndReArmsThem() throws Exception {
        // Collection mode 1 with source 1 starts GPSLocationService alone, told to stop itself.
        SettingsStore.setSetting(app, "data_collection_mode", "1");
        SettingsStore.setSetting(app, "location_source", "1");
        ServiceController<WiaTagServiceImpl> service = startTracking();
        Intent gps = started(GPSLocationService.class);
        assertTrue(gps.getBooleanExtra("key_stop_itself", false));
        ServiceController<GPSLocationService> source = run(GPSLocationService.class, gps);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmTo(LocationServicesReceiver.class, null);
        // With no timeout set, the restart alarm is about 5 minutes out; the 5 s tolerance covers
        // the time between scheduling and this check.
        assertEquals(5 * 60_000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 5_000L);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(shadowOf(source.get()).isStoppedBySelf());
        shadowOf(app).clearStartedServices();
        // Firing the alarm makes LocationServicesReceiver start the source again, with the same
        // stop-itself extra.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(GPSLocationService.class).getBooleanExtra("key_stop_itself", false));

        stop(service);
        // Destroying the service cancels the restart alarm.
        assertNull(alarmTo(LocationServicesReceiver.class, null));

        // a later run with another source and timeout re-arms with its own
        SettingsStore.setSetting(app, "location_source", "2");
        // A timeout of "10" is read as minutes: 10 × 60 000 ms between restarts.
        SettingsStore.setSetting(app, "data_collection_timeout", "10");
        shadowOf(app).clearStartedServices();
        service = startTracking();
        started(NetworkLocationService.class);
        alarm = alarmTo(LocationServicesReceiver.class, null);
        assertEquals(10 * 60_000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 5_000L);
        shadowOf(app).clearStartedServices();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(NetworkLocationService.class).getBooleanExtra("key_stop_itself", false));
    }

    @Test
    public void trackingFilterRules() {
        // Strict needs 30 s, 500 m, a 15 degree turn or a 2.78 m/s speed change, with accuracy at
        // most 30 m; loose checks accuracy alone.
        LocationFilter strict = new LocationFilter.Builder().setMinTimeInterval(30_000L).setMinDistance(500f)
                .setMinBearingChange(15f).setMinSpeedChange(2.78f).setMaxAccuracy(30f).setStrict(true).build();
        LocationFilter loose = new LocationFilter.Builder().setMaxAccuracy(30f).build();
        Location prev = fix("gps", 53.9, 10, 0L, 3f);
        prev.setBearing(350f);

        // With no earlier location, only accuracy counts, and 30 m is still within the limit.
        assertTrue(strict.accept(null, fix("gps", 53.9, 30, 0L, 0f)));
        assertFalse(loose.accept(null, fix("gps", 53.9, 31, 0L, 0f)));
        // Loose has no time or distance rule, so the same spot 1 s later passes.
        assertTrue(loose.accept(prev, fix("gps", 53.9, 10, 1000L, 3f)));
        Location turned = fix("gps", 53.9, 10, 1000L, 3f);
        turned.setBearing(10f);                       // 20 degrees across north
        // One second later at the same place, so only the turn can pass it: 350 to 10 degrees is
        // 20 degrees, above the 15 needed.
        assertTrue(strict.accept(prev, turned));
        turned.setBearing(0f);                        // 10 degrees
        assertFalse(strict.accept(prev, turned));
        // Speeds of 1.5 on both sides, so there is no speed change either.
        Location slowTurn = fix("gps", 53.9, 10, 1000L, 1.5f);
        slowTurn.setBearing(90f);
        Location slowPrev = fix("gps", 53.9, 10, 0L, 1.5f);
        assertFalse(strict.accept(slowPrev, slowTurn)); // turns count only above 2 m/s
        assertTrue(strict.accept(prev, fix("gps", 53.9, 10, 1000L, 6f)));  // speed change 3 m/s
        assertTrue(strict.accept(prev, fix("gps", 53.9, 10, 1000L, 0.1f))); // slowing down too
    }

    private ServiceController<WiaTagServiceImpl> startTracking() throws Exception {
        ((ServiceLauncher) app).start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WiaTagServiceImpl.class.getName(), intent.getComponent().getClassName());
        return run(WiaTagServiceImpl.class, intent);
    }

    private <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // buildService runs nothing by itself; create runs onCreate, and one start command follows
        // only when an intent is given.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        running.add(controller);
        if (intent != null) {
            controller.startCommand(0, 1);
        }
        // Delivers what the service posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void stop(ServiceController<?> controller) {
        running.remove(controller);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) until a service of this type has been started. */
    private Intent started(Class<?> type) throws InterruptedException {
        // Up to 1000 tries 10 ms apart gives a bound of about 10 s; the list is copied because
        // services may start during the loop.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : new ArrayList<>(shadowOf(app).getAllStartedServices())) {
                // Intents with no component, such as action-only ones, are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private boolean startedNow(Class<?> type) {
        for (Intent intent : new ArrayList<>(shadowOf(app).getAllStartedServices())) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean stopped(Class<?> type) {
        boolean found = false;
        // Drains the whole stopped queue, so each stopped service is reported once.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            found |= intent.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    private boolean broadcast(String action) {
        return lastBroadcast(action) != null;
    }

    private Intent lastBroadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // The last match wins, and null means the action was never broadcast.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver, String action) {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the receiver class or on the action; the first alarm that matches is
            // returned.
            if (receiver != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
            if (action != null && action.equals(intent.getAction())) return alarm;
        }
        return null;
    }

    /** Feeds one fix through LocationManager and the handler service; waits for the row count. */
    private void feed(LocationManager manager, ServiceController<LocationHandlerIntentService> handler,
                      Location fix, int rows) throws InterruptedException {
        // Cleared so that started returns the handler start caused by this location, not by an
        // earlier one.
        shadowOf(app).clearStartedServices();
        shadowOf(manager).simulateLocation(fix);
        // The source service sends the location to the handler service as a start intent, which is
        // delivered here by hand.
        handler.withIntent(started(LocationHandlerIntentService.class)).startCommand(0, 1);
        if (rows < 0) return;
        // Polls for up to about 10 s, since the handler stores rows on the store thread.
        for (int i = 0; i < 1000 && LocationDatabase.getInstance(app).queryUnsentLocations(-1).size() < rows; i++) {
            Thread.sleep(10);
        }
        assertEquals(rows, LocationDatabase.getInstance(app).queryUnsentLocations(-1).size());
    }

    private static Location fix(String provider, double lat, float accuracy, long time, float speed) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        // The longitude is fixed, so only latitude sets distances: 0.001 degree is about 111 m and
        // 0.01 degree about 1.1 km.
        location.setLongitude(27.56);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setSpeed(speed);
        return location;
    }

    /** A stored fix, age ms before now (the app's clock is the real one). */
    private static LocationEntity row(float speed, long age) {
        // A negative age puts the row in the past: -10 000 is 10 s ago.
        long now = System.currentTimeMillis() + age;
        return new LocationEntity(fix("gps", 53.9, 5, now, speed), now, 50, null, null, -1, -1, null);
    }

    private static LocationEntity sent(long deviceTime, int flags) {
        LocationEntity entity = new LocationEntity(null, deviceTime, -1, null, null, -1, -1, null);
        // Bit 1 is added to every row made here; the cleanup test counts these as sent rows.
        entity.setFlags(flags | 1);
        return entity;
    }

    private static String param(LocationEntity entity) throws Exception {
        JSONObject param = new org.json.JSONArray(entity.getParamsJson()).getJSONObject(0);
        // The first parameter in the row's JSON array, shown as its n field, an equals sign, then
        // its v field.
        return param.getString("n") + "=" + param.get("v");
    }

    /** Lets the store's single thread finish what is queued (and what that queues). */
    private static void drain() throws InterruptedException {
        // Three rounds, because a task may queue further work on the store thread or the main
        // looper; each round waits for a marker task and then idles the main looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // The marker runs only after the tasks queued before it on the store's single thread.
            LocationDatabase.executor.execute(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
