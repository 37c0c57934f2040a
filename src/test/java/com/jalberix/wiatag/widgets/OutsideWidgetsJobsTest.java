/*
 * Checks the home-screen widgets from the outside: a test creates a widget, taps its image, runs
 * the job that WidgetReceiver enqueued by calling WidgetJobService.onHandleWork directly, feeds a
 * GPS fix and waits for the tracking server from OutsideTestBase to record the message. The photo
 * and QR widgets go through MainActivity opened with the intent the job started, plus a faked
 * activity result. setUpWidgets clears JobIntentService's cached enqueuers, turns on GPS and
 * registers a binder for the tracking service; all of that has to be in place before any widget
 * job runs.
 */
package com.jalberix.wiatag.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.QrReaderActivity;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.receivers.OutsideTestBase;
import com.jalberix.wiatag.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

public class OutsideWidgetsJobsTest extends OutsideTestBase {
    private AppWidgetManager widgets;

    @Before
    public void setUpWidgets() throws Exception {
        // JobIntentService keeps, per service, the job scheduler of the first context it saw
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // Without clearing, the enqueue for this test could go to a scheduler kept from an earlier
        // context, and runJob would find no pending job 1001 here.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        set("user_mode", "0");
        widgets = AppWidgetManager.getInstance(app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location on and GPS enabled, so the fix simulated in fix reaches the app.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the widget jobs bind the tracking service before they send
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiaTagServiceImpl.class), new Binder());
    }

    @Test
    public void outside16_sosWidgetSendsThePosition() throws Exception {
        int id = shadowOf(widgets).createWidget(SosWidget.class, R.layout.widget_base);
        // While the send is running, the tap takes the click listener off the image.
        tap(id);
        assertFalse(clickable(id));
        fix();
        // Done when the single record has arrived and the image is clickable again.
        await(false, () -> server.getRecords(UNIT).size() == 1 && clickable(id));
        // The latitude comes from the fix.
        assertEquals(53.9, server.getRecords(UNIT).get(0).latitude, 1e-6);
        // the icon toast says so, also where a text toast has no view
        idle();
        assertEquals(app.getString(R.string.sos_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outside17_positionWidgetSendsThePositionAsText() throws Exception {
        int id = shadowOf(widgets).createWidget(LocationWidget.class, R.layout.widget_base);
        tap(id);
        assertFalse(clickable(id));
        fix();
        await(false, () -> server.getRecords(UNIT).size() == 1 && clickable(id));
        // The text is the fix's latitude and longitude joined by "; ".
        assertEquals("53.9; 27.56", server.getRecords(UNIT).get(0).params.get("text"));
    }

    @Test
    public void outside18_photoWidgetSendsThePhoto() throws Exception {
        set("photo_quality", "0");
        // The photo widget's job opens the main screen with action 2.
        Activity main = openFromWidget(PhotoWidget.class, 2);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The file for the camera exists in cache/images before the camera returns, and it is the
        // only one.
        File[] photos = new File(app.getCacheDir(), "images").listFiles();
        assertEquals(1, photos.length);
        try (FileOutputStream out = new FileOutputStream(photos[0])) {
            // These bytes must arrive unchanged as the record's image.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // The result carries no data, so the photo reaches the server only through the file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        fix();
        await(false, () -> server.getRecords(UNIT).size() == 1);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, server.getRecords(UNIT).get(0).image);
    }

    @Test
    public void outside19_qrWidgetSendsTheScannedCode() throws Exception {
        Activity main = openFromWidget(QrWidget.class, 3);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrReaderActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text is returned under QrReaderActivity's class name plus ".extra_result".
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(QrReaderActivity.class.getName() + ".extra_result", "QR-42"));
        fix();
        await(false, () -> server.getRecords(UNIT).size() == 1);
        assertEquals("QR-42", server.getRecords(UNIT).get(0).params.get("qr"));
    }

    @Test
    public void outside20_statusWidgetStartsAndStopsTrackingAndFollowsIt() throws Exception {
        int id = shadowOf(widgets).createWidget(ServiceStatusWidget.class, R.layout.widget_base);
        // Before tracking starts, the widget shows Off.
        assertEquals(app.getString(R.string.off), label(id));
        tap(id);
        // A tap starts the tracking service.
        assertNotNull(next(WiaTagServiceImpl.class, false));

        // the tracking service, once running, sends its state
        setRunning(true);
        send(WidgetHelper.createServiceStatusIntent(app, true));
        // The status broadcast goes through the same receiver and job as a tap does.
        runJob(lastBroadcast("ACTION_UPDATE_SERVICE_STATUS_WIDGET"));
        // Once the running state arrives, the label reads On.
        assertEquals(app.getString(R.string.on), label(id));
        tap(id);
        // A tap while tracking is running reaches the service again, this time with true.
        assertNotNull(next(WiaTagServiceImpl.class, true));
    }

    /** Taps the widget's image and runs the work that its receiver enqueued. */
    private void tap(int id) {
        // The receiver's broadcast is the last one sent once the click has been handled.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.imageView).performClick();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        runJob(sent.get(sent.size() - 1));
    }

    /** WidgetReceiver got the broadcast and enqueued job 1001; it is run here as the system would. */
    private void runJob(Intent broadcast) {
        // Checks that the broadcast was addressed to WidgetReceiver and that job 1001 is the first
        // pending job.
        assertEquals(WidgetReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(1001, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());
        // Each call builds a fresh service and hands it a copy of the broadcast.
        Robolectric.buildService(WidgetJobService.class).create().get().onHandleWork(new Intent(broadcast));
        idle();
    }

    /** Taps the widget whose job opens the main screen with the action, and opens it. */
    private Activity openFromWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int action) {
        // Both permissions are granted, so the opened screen can start the camera or reader
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(shadowOf(widgets).createWidget(provider, R.layout.widget_base));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The job starts MainActivity with the action in WIDGET_ACTION_EXTRA; -1 means the extra
        // is missing.
        assertEquals(action, intent.getIntExtra("WIDGET_ACTION_EXTRA", -1));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void fix() {
        // A GPS fix at 53.9, 27.56 with accuracy 5, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9);
        fix.setLongitude(27.56);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private boolean clickable(int id) {
        // The image is clickable only while it has a listener, and a tap removes that listener
        // while its send runs.
        return shadowOf(widgets).getViewFor(id).findViewById(R.id.imageView).hasOnClickListeners();
    }

    private String label(int id) {
        // The label is read from the widgetName view.
        return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetName)).getText().toString();
    }
}
