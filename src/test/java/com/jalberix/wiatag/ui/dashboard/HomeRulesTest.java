/*
 * Checks the rules behind the home screen's jobs against the tracking server that HomeTestBase
 * starts. The rules covered are how many dashboard pages show, which message each send failure
 * produces, how permission requests and the admin password gate widget and floating-button
 * actions, and when a photo is refused. Each test drives MainActivity and SendHelper, advances the
 * main looper with settle or await, and feeds GPS locations through sendFix. Results are read from
 * toasts, notifications, started and stopped services, the server's received records and the local
 * unsent-location store. Setup gives each test a fresh server, unit credentials and granted
 * permissions, which the tests then revoke or change.
 */
package com.jalberix.wiatag.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.ResourceIds;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the home jobs rest on: page count, send error codes, permission and password gates, photo limits. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest extends HomeTestBase {

    @Test
    public void pageCountFollowsCurrentStatusAndStatistics() {
        // The four asserts show the page count rule: one page for the current status while
        // current_status indexes a saved status, plus one page for statistics unless
        // visible_statistics is "0".
        HomeController home = (HomeController) top(openHome());
        // One saved status, selected at index 0, so with statistics visible the adapter starts at
        // 2 pages.
        saveStatus(false);
        assertEquals(2, new DashboardPagerAdapter(home).getCount());
        SettingsStore.setSetting(app, "visible_statistics", "0");
        assertEquals(1, new DashboardPagerAdapter(home).getCount());
        SettingsStore.setSetting(app, "current_status", "1"); // past the one saved status
        assertEquals(0, new DashboardPagerAdapter(home).getCount());
        SettingsStore.setSetting(app, "visible_statistics", "1");
        assertEquals(1, new DashboardPagerAdapter(home).getCount());
    }

    @Test
    public void sendErrorsShowTheirMessages() throws Exception {
        // The active network is kept so it can be restored further down.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the SOS cannot go out and ends up in the local store instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SendHelper.sendSos(app);
        sendFix();
        awaitToast(R.string.message_put_in_black_box);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_network_connection)));
        // Exactly one unsent location is left behind: the one taken for the SOS.
        assertEquals(1, LocationDatabase.getInstance(app).queryUnsentLocations(-1).size());

        // NFC: both messages in one notification
        SendHelper.sendNfc(app, new Handler(Looper.getMainLooper()), "04A1");
        // The NFC send waits for the same GPS location as every other send here.
        sendFix();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the no-network text with the black box text appended in
        // parentheses.
        await("notification", () -> shadowOf(notifications).getNotification(1) != null);
        assertEquals(app.getString(R.string.no_network_connection) + " (" + app.getString(R.string.message_put_in_black_box) + ")",
                shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The network is restored so that the next errors come from roaming, credentials and the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // While roaming, the QR send is refused with the roaming message; roaming is cleared
        // afterwards so later sends reach the server.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        SendHelper.sendQr(app, "QR-1");
        sendFix();
        awaitShown(R.string.data_sending_in_roaming_disabled);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(false);

        // The server only knows unit 4242 with its password, so a wrong password gives
        // incorrect_password.
        SettingsStore.setSetting(app, "unit_password", "wrong");
        SendHelper.sendQr(app, "QR-2");
        sendFix();
        awaitShown(R.string.incorrect_password);
        // An unknown unit id gives invalid_unique_id, even while the password is still the wrong
        // one.
        SettingsStore.setSetting(app, "unit_id", "9999");
        SendHelper.sendQr(app, "QR-3");
        sendFix();
        awaitShown(R.string.invalid_unique_id);
        // Once the server is closed, nothing answers at its port, and the send reports
        // failed_to_connect.
        server.close();
        SendHelper.sendQr(app, "QR-4");
        sendFix();
        awaitShown(R.string.failed_to_connect);

        // no fix at all: nothing is stored, so no black box message
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
        SendHelper.sendPosition(app);
        awaitToast(R.string.unable_get_current_location);
        // Error code 4 maps to the empty string resource, so that code shows no message text.
        assertEquals(R.string.empty, SendHelper.SendResultCallback.getErrorMessageId((byte) 4));
    }

    /**
     * Unlike awaitToast, which needs the latest toast, this passes once the text was shown at any
     * point, so a toast that follows does not hide the result.
     */
    private void awaitShown(int resId) throws InterruptedException {
        String text = app.getString(resId);
        await(text, () -> ShadowToast.showedToast(text));
    }

    @Test
    public void widgetStartWaitsForLocationPermissionAndStopForAdminPassword() throws Exception {
        // With location denied, widget action 5 must not start the tracking service until the
        // permission request the activity opens is granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openHome(new Intent().putExtra("WIDGET_ACTION_EXTRA", 5));
        assertNull(shadowOf(app).getNextStartedService());
        grantRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(WiaTagServiceImpl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the admin password on, widget action 6 asks for it in a dialog before the service
        // may stop.
        SettingsStore.setSetting(app, "use_admin_password", "true");
        SettingsStore.setSetting(app, "admin_password", "1234");
        activity = openHome(new Intent().putExtra("WIDGET_ACTION_EXTRA", 6));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wrong password "1111" only shows incorrect_password and leaves the service running.
        password(dialog).setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStoppedService());
        activity.findViewById(ResourceIds.Id.startStopSwitch).performClick(); // on again: asks once more to stop
        // The second click turns the switch off again, which opens a new password dialog; the
        // right password, 1234, then stops the service.
        activity.findViewById(ResourceIds.Id.startStopSwitch).performClick();
        settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        password(dialog).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(WiaTagServiceImpl.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The password field is the first child of the AppCompat dialog's custom view frame.
     */
    private static EditText password(AlertDialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * Robolectric records a permission request as an activity started for result. The first
     * requested name must be the expected permission; the request then goes to
     * TestSupport.grantRequest, and settle lets the activity carry on.
     */
    private void grantRequested(Activity activity, String permission) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(permission, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        TestSupport.grantRequest(activity, request);
        settle();
    }

    @Test
    public void fabActionWaitsForLocationPermissionCameraShotIsSentBigPhotoRefused() throws Exception {
        // With all three revoked, each floating-button action must request its permissions first:
        // location before the position send, then camera and storage, in that order, before the
        // photo chooser opens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = openHome();
        View home = top(activity).getView();
        HomeJobsTest.openFab(activity, home).findViewById(ResourceIds.Id.positionButtonContainer).performClick();
        grantRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        sendFix();
        // The record's text is the simulated latitude and longitude, joined by "; ".
        assertEquals("53.9; 27.56", awaitRecord(1).params.get("text"));

        // a camera shot, once both permissions are granted: the camera app writes the file the chooser's camera intent names
        HomeJobsTest.openFab(activity, home).findViewById(ResourceIds.Id.photoButtonContainer).performClick();
        grantRequested(activity, Manifest.permission.CAMERA);
        grantRequested(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 800x600 JPEG into the cache images folder, under the file name that the camera
        // intent's output URI ends with.
        writeJpeg(new File(new File(app.getCacheDir(), "images"), output.getLastPathSegment()), 800, 600);
        // A result with no data intent is the camera shot, not a gallery pick, so the app reads
        // the file it named itself.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        sendFix();
        // The second record's image is still 800 pixels wide, so at the photo quality left from
        // setup this size is sent unscaled.
        assertEquals(800, ImageIO.read(new ByteArrayInputStream(awaitRecord(2).image)).getWidth());
        awaitToast(R.string.photo_sent);
        activity.onBackPressed();
        settle();

        // Photo quality "0" with a file of 10 * 1024 * 1024 - 100 * 1024 = 10,383,360 bytes:
        // setLength pads the 16x16 JPEG to that size, and the app refuses it with
        // error_photo_to_big.
        SettingsStore.setSetting(app, "photo_quality", "0");
        File big = addImage("IMG_0009.jpg", 16, 16);
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(10 * 1024 * 1024 - 100 * 1024);
        }
        HomeJobsTest.openFab(activity, home).findViewById(ResourceIds.Id.photoButtonContainer).performClick();
        // No permission requests come this time, since camera and storage were granted above, so
        // the next started activity is already the chooser.
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // each camera shot gets a file of its own
        assertNotEquals(output, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Id 1 is the big image, the first row added since setup reset the media table.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        awaitToast(R.string.error_photo_to_big);
        // Only the two earlier records exist, and nothing is left for later sending, so the
        // refused photo is dropped entirely.
        assertEquals(2, server.getRecords().size());
        assertTrue(LocationDatabase.getInstance(app).queryUnsentLocations(-1).isEmpty());
    }
}
