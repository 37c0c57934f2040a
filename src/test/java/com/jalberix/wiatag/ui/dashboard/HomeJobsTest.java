/*
 * Drives each home-screen job through MainActivity under Robolectric, using the HomeTestBase
 * helpers to open Home, settle the main looper, await conditions and read what a TrackingServer
 * received. Each test first seeds preferences, settings, the location database or media images,
 * then opens the screen and clicks views found by id. It checks the controller on top of the
 * router, the services and activities started, and the records the server got. Records are awaited
 * by their running number within a test, so a test that sends several times asks for 1, then 2,
 * then 3.
 */
package com.jalberix.wiatag.ui.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.gammagps.gammatag.R;
import com.jalberix.picker.images.GalleryActivity;
import com.jalberix.wiatag.NfcActivity;
import com.jalberix.wiatag.QrReaderActivity;
import com.jalberix.wiatag.ResourceIds;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.ui.chat.ChatController;
import com.jalberix.wiatag.ui.datacollection.StatisticsScreen;
import com.jalberix.wiatag.ui.send.transition.RevealFadeChangeHandler;
import com.jalberix.wiatag.ui.settings.SettingsScreen;
import com.jalberix.wiatag.ui.settings.admin.StatusEditScreen;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.ImageCompression;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.TrackingServer;

/** One test per home job (HOME-0..10), each from the start the app gives it. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends HomeTestBase {

    @Test
    public void home0_switchStartsAndStopsTrackingAndButtonsLead() throws Exception {
        // The count is stored before Home opens, so the indicator must show 3 on first display.
        app.getSharedPreferences("unread_chat_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("key_unread_chat_messages_count", 3).commit();
        MainActivity activity = openHome();
        assertTrue(top(activity) instanceof HomeController);
        assertTrue(activity.findViewById(ResourceIds.Id.statusGpsConnection).isActivated());
        assertTrue(activity.findViewById(ResourceIds.Id.statusInternetConnection).isActivated());
        assertFalse(activity.findViewById(ResourceIds.Id.statusServiceState).isActivated());
        TextView unread = activity.findViewById(ResourceIds.Id.chatButtonIndicator);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("3", unread.getText().toString());
        // a chat message coming in while Home is open counts at once
        LocationEntity message = position(53.9, 27.56);
        message.setFlags(256 | 16 | 1);
        // The row is inserted first so that it has the id the broadcast carries.
        LocationDatabase.getInstance(app).insertLocation(message);
        app.sendBroadcast(new Intent("com.jalberix.wiatag.CHAT_MESSAGE_ACTION").putExtra("chat_location_entity_id", message.getId()));
        settle();
        assertEquals("4", unread.getText().toString());

        SwitchCompat tracking = activity.findViewById(ResourceIds.Id.startStopSwitch);
        tracking.performClick();
        // Clicking the switch starts WiaTagServiceImpl.
        assertEquals(WiaTagServiceImpl.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the service tells its state by broadcast
        Field running = TrackingService.class.getDeclaredField("running");
        running.setAccessible(true);
        // The static running flag is set by reflection, as a live service would; the broadcast
        // then makes Home read it again.
        running.set(null, true);
        app.sendBroadcast(new Intent("action_update_service_status"));
        settle();
        assertTrue(tracking.isChecked());
        assertTrue(activity.findViewById(ResourceIds.Id.statusServiceState).isActivated());
        tracking.performClick();
        // A second click on the checked switch stops the same service.
        assertEquals(WiaTagServiceImpl.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        activity.findViewById(ResourceIds.Id.powerSafeButton).performClick();
        // The setting is stored as the string "true", not as a boolean.
        assertEquals("true", SettingsStore.getSetting(app, "enable_power_save_mode"));
        assertTrue(activity.findViewById(ResourceIds.Id.powerSafeButton).isActivated());

        activity.findViewById(ResourceIds.Id.settingsButton).performClick();
        settle();
        assertTrue(top(activity) instanceof SettingsScreen);
        // Back returns to Home, whose view holds the chat button clicked next.
        activity.onBackPressed();
        settle();
        activity.findViewById(ResourceIds.Id.chatButton).performClick();
        settle();
        assertTrue(top(activity) instanceof ChatController);
    }

    @Test
    public void home1_pagerShowsLatestDataThenStatuses() {
        saveStatus(false);
        MainActivity activity = openHome();
        ViewPager pager = activity.findViewById(ResourceIds.Id.pager);
        DashboardPagerAdapter pages = (DashboardPagerAdapter) pager.getAdapter();
        // With a status saved, the pager holds two pages: latest data first, statuses second.
        assertEquals(2, pages.getCount());
        assertTrue(pages.getRouter(0).getBackstack().get(0).controller() instanceof LatestDataController);
        Controller statuses = pages.getRouter(1).getBackstack().get(0).controller();
        assertTrue(statuses instanceof StatusesController);
        // The statuses page reports to the Home controller through its target controller.
        assertSame(top(activity), statuses.getTargetController());
    }

    @Test
    public void home2_statisticsShowTheLatestStoredFix() throws Exception {
        SettingsStore.setSetting(app, "visible_statistics", "62"); // bits 1..5: the first four get a row
        LocationDatabase database = LocationDatabase.getInstance(app);
        database.insertLocation(position(53.9, 27.56));
        MainActivity activity = openHome();
        LinearLayout rows = activity.findViewById(ResourceIds.Id.statisticsContainer);
        assertEquals(4, rows.getChildCount());
        // The rows fill in asynchronously, so the test waits until row 3 shows the coordinates as
        // "latitude, longitude".
        await("coordinates", () -> "53.9, 27.56".equals(value(rows, 3)));
        LocationEntity latest = database.findLatestLocation();
        for (int i = 0; i < 4; i++) {
            // Row i is tagged with field number i + 1 and shows that field exactly as
            // formatLocationField formats it.
            assertEquals(i + 1, rows.getChildAt(i).getTag());
            assertEquals(AppUtils.formatLocationField(activity, latest, i + 1), value(rows, i));
        }
        database.insertLocation(position(54.5, 28.25));
        // A newer fix in the database updates the row while Home stays open.
        await("new coordinates", () -> "54.5, 28.25".equals(value(rows, 3)));
        activity.findViewById(ResourceIds.Id.editLatestDataButton).performClick();
        settle();
        assertTrue(top(activity) instanceof StatisticsScreen);
    }

    private static String value(LinearLayout rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.statistic_value)).getText().toString();
    }

    @Test
    public void home3_tappingAStatusValueSendsIt() throws Exception {
        saveStatus(true);
        // A value of 0 hides every statistic row on this screen.
        SettingsStore.setSetting(app, "visible_statistics", "0");
        MainActivity activity = openHome();
        assertEquals("State", ((TextView) activity.findViewById(ResourceIds.Id.statusName)).getText().toString());
        RecyclerView values = activity.findViewById(ResourceIds.Id.statusValues);
        assertEquals(2, values.getChildCount());
        // The second value is "Busy"; the server receives its text together with its index 1.
        values.getChildAt(1).findViewById(R.id.container).performClick();
        sendFix();
        TrackingServer.Record record = awaitRecord(1);
        assertEquals("Busy", record.params.get("state"));
        assertEquals(1, record.params.get("state_index"));
        awaitToast(R.string.status_sent);
        assertEquals("1", SettingsStore.getSetting(app, "current_status_value"));
        // Besides the setting, the sent status is also kept in TrackingService's static fields.
        assertEquals("Busy", TrackingService.lastSendPair.second);
        assertEquals(1, (int) TrackingService.lastStatusIndex);
        activity.findViewById(ResourceIds.Id.editStatus).performClick();
        settle();
        assertTrue(top(activity) instanceof StatusEditScreen);
    }

    @Test
    public void home4_fabMenuSendsPositionAndSos() throws Exception {
        MainActivity activity = openHome();
        // The Home view is kept because the FAB menu later covers it and becomes the top
        // controller.
        View home = top(activity).getView();
        openFab(activity, home).findViewById(ResourceIds.Id.positionButtonContainer).performClick();
        sendFix();
        // A position is sent as text in the form "latitude; longitude".
        assertEquals("53.9; 27.56", awaitRecord(1).params.get("text"));
        awaitToast(R.string.position_sent);
        assertTrue(top(activity) instanceof HomeController);

        openFab(activity, home).findViewById(ResourceIds.Id.sosButtonContainer).performClick();
        // With no phone number set, SOS starts no activity and only sends the alarm.
        assertNull(shadowOf(activity).getNextStartedActivity());
        sendFix();
        assertTrue(awaitRecord(2).alarm);
        awaitToast(R.string.sos_sent);

        SettingsStore.setSetting(app, "key_action_send_sos_phone", "+375290000001");
        // Denying CALL_PHONE makes the SOS click start a permission request instead of the call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        openFab(activity, home).findViewById(ResourceIds.Id.sosButtonContainer).performClick();
        // the call waits for its permission; once it is granted the call and the SOS go, and the menu closes
        TestSupport.grantRequest(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        settle();
        assertTrue(top(activity) instanceof HomeController);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+375290000001", call.getDataString());
        sendFix();
        assertTrue(awaitRecord(3).alarm);
    }

    static View openFab(Activity activity, View home) {
        // openFab clicks the button on the Home view, settles, checks that the FAB menu is on top,
        // and returns the menu's view so that its entries can be clicked.
        home.findViewById(R.id.fabButton).performClick();
        settle();
        assertTrue(top(activity) instanceof FabMenuController);
        return top(activity).getView();
    }

    @Test
    public void home5_fabQrScanAndGalleryPhotoReachTheServer() throws Exception {
        SettingsStore.setSetting(app, "enable_action_send_qr", "true");
        // The QR action is enabled by a setting, and one 1600x1200 image is placed where the
        // gallery picks it up.
        addImage("IMG_0001.jpg", 1600, 1200);
        MainActivity activity = openHome();
        View home = top(activity).getView();
        ShadowActivity shadow = shadowOf(activity);
        openFab(activity, home).findViewById(ResourceIds.Id.qrButtonContainer).performClick();
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(QrReaderActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer travels in an extra named after the scanner class plus
        // ".extra_result".
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QrReaderActivity.class.getName() + ".extra_result", "QR-77"));
        sendFix();
        assertEquals("QR-77", awaitRecord(1).params.get("qr"));
        awaitToast(R.string.qr_sent);
        activity.onBackPressed();
        settle();

        openFab(activity, home).findViewById(ResourceIds.Id.photoButtonContainer).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera, writing to a URI under the app's own
        // ".provider" authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(app.getPackageName() + ".provider", camera.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());
        shadow.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        sendFix();
        TrackingServer.Record photo = awaitRecord(2);
        // A width of 1600 shows the picked photo reached the server at its full width.
        assertEquals(1600, ImageIO.read(new ByteArrayInputStream(photo.image)).getWidth());
        awaitToast(R.string.photo_sent);
    }

    @Test
    public void home6_uploadButtonSendsTheBlackBox() throws Exception {
        LocationDatabase.getInstance(app).insertLocation(position(53.9, 27.56));
        LocationDatabase.getInstance(app).insertLocation(position(53.95, 27.6));
        MainActivity activity = openHome();
        View indicator = activity.findViewById(ResourceIds.Id.uploadButtonIndicator);
        // Two unsent fixes make the upload indicator appear once Home has counted them.
        await("upload indicator", () -> indicator.getVisibility() == View.VISIBLE);
        activity.findViewById(ResourceIds.Id.uploadButton).performClick();
        TrackingServer.Record second = awaitRecord(2);
        assertEquals(5, second.packetType);
        // The second record has packet type 5 and the later fix's latitude, so unsent fixes go in
        // the order they were stored.
        assertEquals(53.95, second.latitude, 1e-6);
        awaitToast(R.string.black_box_messages_sent);
        await("upload indicator hidden", () -> indicator.getVisibility() == View.GONE);
        assertTrue(activity.findViewById(ResourceIds.Id.uploadButton).isEnabled());
        // After the upload no unsent location is left, which is why the indicator hides.
        assertEquals(0, LocationDatabase.getInstance(app).queryUnsentLocations(-1).size());
    }

    @Test
    public void home7_nfcTagSendResultIsNotified() throws Exception {
        // The mock tag's id is the three bytes 04, A1 and 3C, which the server should receive as
        // the upper-case hex text "04A13C".
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x3C}, new int[0], new Bundle[0], 0L);
        Robolectric.buildActivity(NfcActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)).create();
        sendFix();
        assertEquals("04A13C", awaitRecord(1).params.get("nfc"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getNotification(1);
        // The notification's channel must be registered, or Android 8 and later would not show it.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals(app.getString(R.string.nfc_sent), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void home8_galleryReturnsTheCheckedImages() throws Exception {
        File first = addImage("IMG_0001.jpg", 64, 48);
        addImage("IMG_0002.jpg", 64, 48);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        RecyclerView grid = gallery.get().findViewById(com.jalberix.picker.R.id.recyclerView);
        await("grid", () -> grid.getChildCount() == 2);
        // newest first: the second row is the first image; its check box sits over the image
        ((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick();
        View done = gallery.get().findViewById(com.jalberix.picker.R.id.doneButton);
        settle();
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery.get()).getResultCode());
        // Only the checked image's path comes back, parsed by the gallery's own result reader.
        assertEquals(Collections.singletonList(first.getAbsolutePath()), GalleryActivity.Companion.parseResult(shadowOf(gallery.get()).getResultIntent()));
    }

    @Test
    public void home9_photoIsRotatedAndRecompressed() throws Exception {
        // A landscape 2000x1000 image marked by EXIF as rotated 90 degrees.
        File source = addImage("IMG_0003.jpg", 2000, 1000);
        ExifInterface exif = new ExifInterface(source.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        long sourceLength = source.length();
        // Level 0 hands back the very same File object, with no new file written.
        assertSame(source, ImageCompression.compressImage(app, source, 0, false));

        File compressed = ImageCompression.compressImage(app, source, 3, false);
        assertNotEquals(source, compressed);
        // Level 3 writes a new file and leaves the source's length unchanged.
        assertEquals(sourceLength, source.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getAbsolutePath(), bounds);
        // Taller than wide, so the EXIF rotation was applied to the pixels.
        assertTrue(bounds.outHeight > bounds.outWidth);
        // The source had 2,000,000 pixels; the result keeps at most half that and at most 100,000
        // bytes.
        assertTrue((long) bounds.outWidth * bounds.outHeight <= 1_000_000);
        assertTrue(compressed.length() <= 100_000);
    }

    @Test
    public void home10_fabMenuRevealsOverHomeAndHidesOnBack() {
        MainActivity activity = openHome();
        View home = top(activity).getView();
        View fab = home.findViewById(R.id.fabButton);
        openFab(activity, home);
        ViewGroup container = (ViewGroup) home.getParent();
        // The menu is pushed over Home without removing it, so the container holds both views.
        assertEquals(2, container.getChildCount());
        RouterTransaction transaction = router(activity).getBackstack().get(1);
        assertTrue(transaction.pushChangeHandler() instanceof RevealFadeChangeHandler);
        Bundle state = new Bundle();
        // The handler's saved state is the only place its reveal centre can be read from.
        transaction.pushChangeHandler().saveToBundle(state);
        int[] at = new int[2];
        fab.getLocationInWindow(at);
        int[] origin = new int[2];
        home.getLocationInWindow(origin);
        assertTrue(fab.getWidth() > 0);
        // The centre is taken relative to Home: a button at x 900 in the window, with Home at 0
        // and a width of 112, gives cx 956.
        assertArrayEquals(new int[]{at[0] - origin[0] + fab.getWidth() / 2, at[1] - origin[1] + fab.getHeight() / 2},
                new int[]{state.getInt("CircularRevealChangeHandler.cx"), state.getInt("CircularRevealChangeHandler.cy")});

        activity.onBackPressed();
        settle();
        // Back pops the menu and removes its view, leaving only Home's.
        assertEquals(1, container.getChildCount());
        assertTrue(top(activity) instanceof HomeController);
    }
}
