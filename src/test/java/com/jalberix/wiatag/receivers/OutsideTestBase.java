package com.jalberix.wiatag.receivers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.jalberix.wiatag.App;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

/** What the outside area's job tests share: the app, the tracking-server stand-in it is pointed at, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class OutsideTestBase {
    protected static final String UNIT = "unit-7";
    protected App app;
    protected TrackingServer server;

    @Before
    public void setUpOutside() throws Exception {
        TestSupport.resetStatics();
        setRunning(false);
        app = (App) RuntimeEnvironment.getApplication();
        server = new TrackingServer(0, Collections.singletonMap(UNIT, "pw")).start();
        set("server_host", "127.0.0.1");
        set("server_port", String.valueOf(server.getPort()));
        set("unit_id", UNIT);
        set("unit_password", "pw");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDownOutside() {
        server.close();
    }

    protected void set(String key, String value) {
        SettingsStore.setSetting(app, key, value);
    }

    protected String get(String key) {
        return SettingsStore.getSetting(app, key);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** Polls for at most 10 s until the condition holds, running the main looper in between if asked. */
    protected static void await(boolean runLooper, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in 10 s");
            if (runLooper) idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the database has run what was queued on its executor. */
    protected static void flushDatabase() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        LocationDatabase.executor.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    /** TrackingService keeps whether it runs in a static flag; the tracking service itself is not run here. */
    protected static void setRunning(boolean running) throws Exception {
        Field field = TrackingService.class.getDeclaredField("running");
        field.setAccessible(true);
        field.set(null, running);
    }

    /** The next start (or stop, when stopped) of the service the app asked for, others skipped; null if none. */
    protected Intent next(Class<?> service, boolean stopped) {
        Intent intent;
        while ((intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs the service start that the app asked for, as the system would. */
    protected <T extends Service> T runStarted(Class<T> service) {
        Intent intent = next(service, false);
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The last broadcast the app sent with the action, or null. */
    protected Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }
}
