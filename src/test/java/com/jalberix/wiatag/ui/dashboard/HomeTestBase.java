/*
 * Before each test, resets static state left by earlier tests and starts a TrackingServer on a
 * free local port. It also stores the unit id and password that server accepts, one user mode, the
 * needed permissions, and GPS as the only enabled location provider. Tests open MainActivity
 * through openHome, advance the main looper with settle or poll with await, and read the top
 * Conductor controller, toasts and server records through the helpers here. Images for gallery
 * picks go through addImage, which lists them in MediaStoreRows so that the app can query and open
 * them as media store content.
 */
package com.jalberix.wiatag.ui.dashboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.model.StatusEntity;
import com.jalberix.wiatag.util.model.UserModeEntity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

/** A stored unit on the tracking-server stand-in, as the login leaves it; the home screen opened as the launcher opens it. */
abstract class HomeTestBase {
    /**
     * The only unit and password the server accepts; setup logs in with them through the settings.
     */
    static final String UNIT = "4242";
    static final String PASSWORD = "secret";

    Application app;
    TrackingServer server;
    LocationManager locationManager;

    @Before
    public void storeUnit() throws Exception {
        TestSupport.resetStatics();
        // TrackingService keeps a static running flag that would carry over from an earlier test,
        // so it is cleared by reflection.
        Field running = TrackingService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        Field pathCache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's files
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
        // Dropping the database makes addImage create a new table, so image ids start at 1 again
        // in each test.
        MediaStoreRows.database = null;
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, which is then read back into server_port.
        server = new TrackingServer(0, Collections.singletonMap(UNIT, PASSWORD)).start();
        SettingsStore.setSetting(app, "server_host", "127.0.0.1");
        SettingsStore.setSetting(app, "server_port", String.valueOf(server.getPort()));
        SettingsStore.setSetting(app, "unit_id", UNIT);
        SettingsStore.setSetting(app, "unit_password", PASSWORD);
        // One user mode, "Work", selected by user_mode "0".
        SettingsStore.saveUserModes(app, Collections.singletonList(new UserModeEntity("Work", 1000L)));
        SettingsStore.setSetting(app, "user_mode", "0");
        SettingsStore.clearCurrentUserMode();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is on, so locations come from the GPS provider that sendFix feeds.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void stopServer() {
        // Each test's server is closed to free its port; the media table is closed only if a test
        // added an image.
        server.close();
        if (MediaStoreRows.database != null) MediaStoreRows.database.close();
    }

    MainActivity openHome() {
        // The launcher's main intent, as a normal app start.
        return openHome(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity openHome(Intent intent) {
        // setup drives the activity through create, start, resume and visible; settle then runs
        // what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Advances the main looper's clock by 600 ms and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static Router router(Activity activity) {
        // The first child of the content view is the container the router sits on; attachRouter
        // returns the router already set up there, with its backstack.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return Conductor.attachRouter(activity, (ViewGroup) content.getChildAt(0), null);
    }

    static Controller top(Activity activity) {
        Router router = router(activity);
        // The last backstack entry is the controller on top, the one shown.
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 s of real time (15_000_000_000 ns). Each round runs 10 ms of main
        // looper tasks and sleeps 10 ms, so work outside the main thread, such as network traffic
        // to the server, can progress. Fails with the given name once the deadline passes.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    void awaitToast(int resId) throws InterruptedException {
        String text = app.getString(resId);
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    TrackingServer.Record awaitRecord(int count) throws InterruptedException {
        // count is 1-based: awaitRecord(2) waits for at least two records and returns the one at
        // index 1.
        await(count + " records", () -> server.getRecords().size() >= count);
        return server.getRecords().get(count - 1);
    }

    /** The GPS fix that the send in progress waits for. */
    void sendFix() {
        // The first settle lets the send in progress register for location updates before the
        // location is simulated; the second lets the app handle it.
        settle();
        shadowOf(locationManager).simulateLocation(location(53.9, 27.56));
        settle();
    }

    static Location location(double latitude, double longitude) {
        // Altitude, speed, bearing and accuracy are fixed values, and the time is the current
        // clock.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(220);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    static LocationEntity position(double latitude, double longitude) {
        return new LocationEntity(location(latitude, longitude), System.currentTimeMillis(), 80, null, null, -1, -1, null);
    }

    void saveStatus(boolean sendIndex) {
        // A single status with the values Free and Busy, selected through current_status 0;
        // sendIndex is set on it as given.
        StatusEntity status = new StatusEntity("State", "state", Arrays.asList("Free", "Busy"), 5000L);
        status.setSendIndex(sendIndex);
        SettingsStore.saveStatuses(app, Collections.singletonList(status));
        SettingsStore.setSetting(app, "current_status", "0");
    }

    /** A real JPEG under the public pictures folder, listed in the media store; its id is its order of adding. */
    File addImage(String name, int width, int height) throws IOException {
        File file = writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name), width, height);
        // The table and the provider are created on a test's first image, and the provider is
        // registered under the media authority that MediaStore URIs use.
        if (MediaStoreRows.database == null) {
            MediaStoreRows.database = SQLiteDatabase.create(null);
            MediaStoreRows.database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER,"
                    + " media_type INTEGER, mime_type TEXT, title TEXT)");
            Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        // nanoTime grows with each call, so later images get later date_added values.
        row.put("date_added", System.nanoTime());
        row.put("media_type", 1);
        row.put("mime_type", "image/jpeg");
        row.put("title", name);
        // A fresh table hands out rowids from 1, and the picked content URI uses that id.
        long id = MediaStoreRows.database.insert("files", null, row);
        // the picked image's content, as the media provider would open it
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return file;
    }

    static File writeJpeg(File file, int width, int height) throws IOException {
        // Parent folders are made first so the write has a folder to go into; a new TYPE_INT_RGB
        // image is all black.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Robolectric has no media provider: this one keeps the files table of the images the tests add (rows only). */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Created on the first addImage of a test and closed after it; null until then.
         */
        static SQLiteDatabase database;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and runs every query on the files table, so any URI under this
            // authority lists the added images.
            return database.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as image/jpeg.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
