/*
 * Drives the chat screen of MainActivity end to end under Robolectric. Each test seeds
 * LocationDatabase rows or types into the screen, opens the chat, and then checks the
 * RecyclerView's items, the records a local TrackingServer received, the rows' flags, broadcasts,
 * notifications and started activities or services. Sends reach the server after fix() simulates a
 * GPS location, so a test types or attaches first and then supplies the fix. Database, server,
 * Glide and link-parsing work run off the main thread, so checks go through waitUntil or waitFor,
 * which idle the main looper between polls. Private state such as the action mode or the refresh
 * listener is reached by reflection through field().
 */
package com.jalberix.wiatag.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluelinelabs.conductor.Router;
import com.bumptech.glide.Glide;
import com.gammagps.gammatag.R;
import com.jalberix.chat.ChatAdapter;
import com.jalberix.chat.MessageList;
import com.jalberix.chat.attachment.Attachment;
import com.jalberix.chat.attachment.AttachmentType;
import com.jalberix.chat.holder.MessageViewHolder;
import com.jalberix.chat.images.ImagesActivity;
import com.jalberix.chat.linkpreview.transport.ParseExecutorService;
import com.jalberix.chat.message.Message;
import com.jalberix.chat.message.MessageState;
import com.jalberix.chat.message.MessageType;
import com.jalberix.chat.views.BaseMessageView;
import com.jalberix.chat.views.MessageConstraintLayout;
import com.jalberix.picker.images.GalleryActivity;
import com.jalberix.wiatag.QrReaderActivity;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.remote_control.RemoteControlService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.util.prefs.SettingsStore;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

/** The chat screen's jobs, run as the app opens the chat, against the tracking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private Application app;
    /**
     * Replaced in the failed-send test when a fresh server is started, so tearDown closes
     * whichever server is current.
     */
    private TrackingServer server;
    /**
     * Set only by the link-preview test; tearDown stops it when present.
     */
    private HttpServer http;
    /**
     * Null until a test opens MainActivity; tearDown winds it down only when set.
     */
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        // Clears static state left by the previous test before any setting is written.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port; the map lets unit1 log in with the password
        // secret, which the settings below match.
        server = new TrackingServer(0, Collections.singletonMap("unit1", "secret")).start();
        SettingsStore.setSetting(app, "server_host", "127.0.0.1");
        SettingsStore.setSetting(app, "server_port", String.valueOf(server.getPort()));
        SettingsStore.setSetting(app, "unit_id", "unit1");
        SettingsStore.setSetting(app, "unit_password", "secret");
        SettingsStore.setSetting(app, "user_mode", "0");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // GPS is enabled and the network provider disabled, so the positions the app gets here
        // come from the GPS fixes that fix() simulates.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() {
        // Takes the activity down through pause, stop and destroy so the next test starts from a
        // fresh activity.
        if (activity != null) activity.pause().stop().destroy();
        server.close();
        if (http != null) http.stop(0);
        // Glide keeps a process-wide instance; tearing it down keeps one test's image loads from
        // reaching the next.
        Glide.tearDown();
    }

    // ---- CHAT-1 open the chat with history (home screen's chat button), grouped by day
    @Test
    public void opensFromHomeWithHistoryGroupedByDay() {
        // One row two days back and two rows yesterday, one second apart; at 10:00 local time from
        // day() all three stay inside their own days.
        row(day(-2), 16 | 8 | 1, "older");
        row(day(-1), 16 | 8 | 1, "mine");
        row(day(-1) + 1000, 256 | 16 | 1, "theirs");
        // Unlike openChat(), this starts MainActivity without extras and reaches the chat through
        // the home screen's chat button.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        frames();
        activity.get().findViewById(R.id.chatButton).performClick();
        // Two day headers plus three messages give five items.
        waitUntil(() -> list() != null && items().size() == 5);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < items().size(); i++) types.add(items().getItemType(i));
        // Item type 2 is a day header: the expected order is header, older, header, mine, theirs,
        // with rows flagged 16|8|1 shown as type 0 and the row flagged 256|16|1 as type 1.
        assertEquals(java.util.Arrays.asList(2, 0, 2, 0, 1), types);
        assertEquals("Chat", ((TextView) activity.get().findViewById(R.id.header_title)).getText().toString());
        assertTrue(ChatController.Companion.isVisible());
        // While the chat is on screen, the last ACTION_SCHEDULE_NEXT_CHECK broadcast carries -1;
        // after Back it carries -2.
        assertEquals(-1L, lastScheduleTimeout());

        activity.get().onBackPressed();
        frames();
        assertFalse(ChatController.Companion.isVisible());
        assertEquals(-2L, lastScheduleTimeout());
    }

    // ---- CHAT-2 live updates: the server answers a sent text with a chat command
    @Test
    public void incomingMessagePushedByServerAppearsLive() {
        // Each time the server logs a record, it queues a chat command for unit1 through
        // pushCommand, so the sent text is answered with "On my way".
        server.setLog(new java.io.PrintStream(new java.io.ByteArrayOutputStream()) {
            @Override
            public void println(Object record) {
                server.pushCommand("unit1", "{\"cmd\":\"chat\",\"arg\":\"On my way\"}");
            }
        });
        openChat();
        type("Where are you?");
        fix();
        // The app starts RemoteControlService with the command it received; the test takes that
        // start, runs the service itself as the system would, and waits for the incoming message.
        Intent command = waitFor(() -> nextService(RemoteControlService.class));
        Robolectric.buildService(RemoteControlService.class, command).create().startCommand(0, 1);
        waitUntil(() -> message("On my way") != null && sent("Where are you?"));
        assertEquals(MessageType.INCOMING, message("On my way").getType());
    }

    // ---- CHAT-3 pull to refresh loads the 30 messages before the oldest shown
    @Test
    public void pullToRefreshLoadsOlderMessages() throws Exception {
        // 35 rows one minute apart, starting an hour ago: m0 is the oldest and m34 the newest.
        long start = System.currentTimeMillis() - 3_600_000L;
        for (int i = 0; i < 35; i++) row(start + i * 60_000L, 16 | 8 | 1, "m" + i);
        openChat();
        // The first load holds the newest 30, so the oldest shown is m5; the five older ones are
        // left for the refresh.
        assertEquals(30, messages().size());
        assertEquals("m5", messages().get(0).getText());
        SwipeRefreshLayout refresh = activity.get().findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout does not call its listener when refreshing is set from code, so the
        // test turns the spinner on and then calls the private mListener itself, as a pull would.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        // The refresh prepends m0 to m4, so the list reaches 35 and the spinner is switched off.
        waitUntil(() -> messages().size() == 35);
        assertEquals("m0", messages().get(0).getText());
        assertFalse(refresh.isRefreshing());
    }

    // ---- CHAT-4 send texts: stored, sent, marked sent; a blank text is not sent
    @Test
    public void sendsTextsToServerAndMarksThemSent() {
        openChat();
        type("First");
        fix();
        // A message counts as sent when its state is NORMAL and its database row has flag 1; see
        // sent().
        waitUntil(() -> server.getRecords().size() == 1 && sent("First"));
        type("Second");
        fix();
        waitUntil(() -> server.getRecords().size() == 2 && sent("Second"));
        // A text of spaces is typed and sent, yet the list keeps two messages and no third record
        // is checked for.
        type("   ");
        frames();
        assertEquals(2, messages().size());
        assertEquals("First", server.getRecords().get(0).params.get("text"));
        assertEquals("Second", server.getRecords().get(1).params.get("text"));
        // The record's latitude comes from the fix that followed the send: 53.9 from location().
        assertEquals(53.9, server.getRecords().get(1).latitude, 1e-6);
    }

    // ---- CHAT-5 the attachment panel sends position, SOS, a gallery photo and a QR code
    @Test
    public void attachmentPanelSendsPositionSosPhotoAndQr() throws Exception {
        openChat();
        // The position attachment is sent as a text of the latitude and longitude from location(),
        // separated by "; ".
        attach(AttachmentType.LOCATION);
        fix();
        waitUntil(() -> server.getRecords().size() == 1);
        assertEquals("53.9; 27.56", server.getRecords().get(0).params.get("text"));

        attach(AttachmentType.SOS);
        fix();
        waitUntil(() -> server.getRecords().size() == 2);
        // The SOS record reaches the server with its alarm field set.
        assertTrue(server.getRecords().get(1).alarm);

        // With photo_quality at "0", the test expects the server's image to be exactly as long as
        // the four bytes written to p.jpg.
        SettingsStore.setSetting(app, "photo_quality", "0");
        File photo = new File(app.getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // the gallery opens once its permission is granted
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the storage permission denied, the gallery button first asks for it; the started
        // request is handed to TestSupport.grantRequest and the looper is idled before the
        // gallery's result is given.
        attach(AttachmentType.IMAGE);
        TestSupport.grantRequest(activity.get(), shadowOf(activity.get()).getNextStartedActivityForResult().intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery returns the picked path under its extra_result key, as a one-item list.
        answer(GalleryActivity.class, new Intent().putStringArrayListExtra(
                "com.jalberix.picker.images.GalleryActivity.extra_result", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        fix();
        waitUntil(() -> server.getRecords().size() == 3);
        assertEquals(4, server.getRecords().get(2).image.length);

        attach(AttachmentType.QR);
        // The QR reader's result carries the read text under its class name plus ".extra_result".
        answer(QrReaderActivity.class, new Intent().putExtra(QrReaderActivity.class.getName() + ".extra_result", "QR-42"));
        fix();
        waitUntil(() -> server.getRecords().size() == 4);
        assertEquals("QR-42", server.getRecords().get(3).params.get("qr"));
        // Each of the four attachments so far added one message; the wait covers the QR message
        // reaching state NORMAL.
        waitUntil(() -> messages().size() == 4 && messages().get(3).getState() == MessageState.NORMAL);
        assertEquals(AttachmentType.QR, messages().get(3).getAttachment().getType());

        // two camera shots, the first once the camera is granted: each is its own file and is sent
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // After the grant is answered, the camera intent is the next activity started for a
        // result, which shoot() picks up.
        attach(AttachmentType.CAMERA);
        TestSupport.grantRequest(activity.get(), shadowOf(activity.get()).getNextStartedActivityForResult().intent);
        shadowOf(Looper.getMainLooper()).idle();
        Uri first = shoot(64);
        waitUntil(() -> server.getRecords().size() == 5);
        attach(AttachmentType.CAMERA);
        // The second shot names a different output Uri, so it cannot overwrite the first file.
        assertNotEquals(first, shoot(32));
        waitUntil(() -> server.getRecords().size() == 6);
        // Decoding the received JPEGs gives widths 64 then 32, which shows that each record
        // carried its own shot, in order.
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(server.getRecords().get(4).image)).getWidth());
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(server.getRecords().get(5).image)).getWidth());
    }

    /** The camera app writes a JPEG of that width to the file the camera intent names; the photo waits for a fix. */
    private Uri shoot(int width) throws Exception {
        // The camera request is the next activity started for a result; its action is checked and
        // its output Uri read.
        ShadowActivity.IntentForResult camera = shadowOf(activity.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written to cacheDir/images under the Uri's last path segment; the test
        // relies on the app's output Uri naming a file in that folder.
        ImageIO.write(new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(new File(app.getCacheDir(), "images"), output.getLastPathSegment()));
        // RESULT_OK with no data: the photo has to be found through the file the app named.
        shadowOf(activity.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        fix();
        return output;
    }

    // ---- CHAT-6 a send that fails shows the error and the failed message; resend delivers it
    @Test
    public void failedSendShowsErrorAndResendDeliversIt() throws Exception {
        // Closing the server before the chat opens makes the first send fail to connect.
        server.close();
        openChat();
        type("Lost");
        fix();
        // The message stays in the list with state FAILED, and a snackbar shows failed_to_connect.
        waitUntil(() -> message("Lost") != null && message("Lost").getState() == MessageState.FAILED);
        waitUntil(() -> activity.get().findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.failed_to_connect),
                ((TextView) activity.get().findViewById(R.id.snackbar_text)).getText().toString());

        // A new server on a new free port; the port setting is updated so the resend reaches it,
        // and tearDown closes this one.
        server = new TrackingServer(0, Collections.singletonMap("unit1", "secret")).start();
        SettingsStore.setSetting(app, "server_port", String.valueOf(server.getPort()));
        // The resend button of the failed row is visible; clicking it sends the same text again.
        View resend = itemView("Lost").findViewById(R.id.resendImageButton);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitUntil(() -> server.getRecords().size() == 1 && sent("Lost"));
        assertEquals("Lost", server.getRecords().get(0).params.get("text"));
    }

    // ---- CHAT-7 delete the selected messages from the list and the database
    @Test
    public void deletesSelectedMessages() {
        long now = System.currentTimeMillis();
        // row() returns the database id, which is used below to check that both rows are gone.
        long a = row(now - 3000, 16 | 8 | 1, "a");
        long b = row(now - 2000, 16 | 8 | 1, "b");
        row(now - 1000, 16 | 8 | 1, "c");
        openChat();
        // Long-clicking a starts the selection and clicking b adds it; Delete removes both from
        // the list and the database and leaves c.
        ActionMode mode = select("a", "b");
        mode.getMenu().performIdentifierAction(R.id.deleteItem, 0);
        frames();
        assertEquals(1, messages().size());
        assertEquals("c", messages().get(0).getText());
        assertNull(LocationDatabase.getInstance(app).findLocationById(a));
        assertNull(LocationDatabase.getInstance(app).findLocationById(b));
    }

    // ---- CHAT-8 copy the selected messages to the clipboard
    @Test
    public void copiesSelectedMessages() {
        long now = System.currentTimeMillis();
        row(now - 2000, 16 | 8 | 1, "one");
        row(now - 1000, 256 | 16 | 1, "two");
        openChat();
        // Selected in the order two, one, yet the clip lists one before two, so the copy follows
        // the list's order rather than the selection's; each line starts with a bracketed prefix.
        select("two", "one").getMenu().performIdentifierAction(R.id.copyItem, 0);
        frames();
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(clip, clip.matches("\\[.*\\] one\n\\[.*\\] two"));
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    // ---- CHAT-9 tapping an attachment opens the map chooser or the image viewer
    @Test
    public void tappingAttachmentsOpensMapAndImageViewer() throws Exception {
        long now = System.currentTimeMillis();
        // A row with a location and flags 128|16|8|1 shows a position attachment, and a row with
        // an image file and flags 1024|8|1 shows an image attachment; the photo file may be empty
        // because only its path is checked.
        LocationEntity position = entity(now - 2000, 128 | 16 | 8 | 1, "");
        position.setLocation(location());
        LocationDatabase.getInstance(app).insertLocation(position);
        File photo = new File(app.getFilesDir(), "seen.jpg");
        new FileOutputStream(photo).close();
        LocationEntity picture = entity(now - 1000, 1024 | 8 | 1, "");
        picture.setImage(photo);
        LocationDatabase.getInstance(app).insertLocation(picture);
        openChat();
        // Tapping the position text starts a chooser whose EXTRA_INTENT is a geo URI built from
        // location(): both coordinates, a query for the same point and zoom 15.
        holder(AttachmentType.LOCATION).itemView.findViewById(R.id.keyValueTextView).performClick();
        Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
        Intent geo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:53.9,27.56?q=53.9,27.56&z=15", geo.getDataString());

        // Tapping the picture starts ImagesActivity with the file's path first in its extra_urls.
        holder(AttachmentType.IMAGE).itemView.findViewById(R.id.pictureImageView).performClick();
        Intent viewer = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo.getPath(), viewer.getStringArrayListExtra(ImagesActivity.class.getName() + ".extra_urls").get(0));
    }

    // ---- CHAT-10 database rows become chat messages
    @Test
    public void mapsRowsToMessages() throws Exception {
        // The timestamps 1000 to 7000 order the rows; each row is inserted below so it has an id,
        // which the mapper returns as the message payload.
        LocationEntity incoming = entity(1000, 256 | 16 | 1, "hi");
        LocationEntity sending = entity(2000, 512 | 16 | 8, "wait");
        LocationEntity failed = entity(3000, 16 | 8, "oops");
        // A row with flags 12 and no text maps to an attachment whose value is "SOS".
        LocationEntity sos = entity(4000, 12, "");
        LocationEntity qr = entity(5000, 72 | 1, "Q1");
        // The QR and NFC rows keep their codes in the qr and nfc parameters; the QR row also has
        // the text Q1, yet its mapped message has an empty text and the code as its attachment
        // value.
        qr.addTextParameter("qr", "Q1");
        LocationEntity nfc = entity(6000, 40 | 1, "N1");
        nfc.addTextParameter("nfc", "N1");
        File image = new File(app.getFilesDir(), "i.jpg");
        new FileOutputStream(image).close();
        LocationEntity photo = entity(7000, 1024 | 8 | 1, "");
        photo.setImage(image);
        for (LocationEntity e : new LocationEntity[]{incoming, sending, failed, sos, qr, nfc, photo}) {
            LocationDatabase.getInstance(app).insertLocation(e);
        }

        Message<?> in = ChatMessageMapper.INSTANCE.toChatMessage(app, incoming);
        assertEquals(incoming.getId(), in.getPayload());
        assertEquals(MessageType.INCOMING, in.getType());
        assertEquals(MessageState.NORMAL, in.getState());
        assertEquals(MessageState.SENDING, ChatMessageMapper.INSTANCE.toChatMessage(app, sending).getState());
        assertEquals(MessageState.FAILED, ChatMessageMapper.INSTANCE.toChatMessage(app, failed).getState());
        assertEquals("SOS", ChatMessageMapper.INSTANCE.toChatMessage(app, sos).getAttachment().getValue());
        Message<?> code = ChatMessageMapper.INSTANCE.toChatMessage(app, qr);
        assertEquals("", code.getText());
        assertEquals("Q1", code.getAttachment().getValue());
        assertEquals("N1", ChatMessageMapper.INSTANCE.toChatMessage(app, nfc).getAttachment().getValue());
        Attachment picture = ChatMessageMapper.INSTANCE.toChatMessage(app, photo).getAttachment();
        assertEquals(AttachmentType.IMAGE, picture.getType());
        // Deleting the image file makes the same row map to no attachment at all.
        image.delete();
        assertNull(ChatMessageMapper.INSTANCE.toChatMessage(app, photo).getAttachment());
    }

    // ---- CHAT-11 a chat notification only while the chat is not on screen; it opens the chat
    @Test
    public void notifiesOnlyWhileChatIsNotVisibleAndNotificationOpensIt() {
        openChat();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat is on screen, so the CHAT_MESSAGE_ACTION broadcast for this row gives no
        // notification.
        long first = row(System.currentTimeMillis() - 1000, 256 | 16 | 1, "seen");
        app.sendBroadcast(new Intent("com.jalberix.wiatag.CHAT_MESSAGE_ACTION").putExtra("chat_location_entity_id", first));
        frames();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // After Back the chat is off screen, and the broadcast for the next row posts notification
        // 183 with that row's text.
        activity.get().onBackPressed();
        frames();
        long second = row(System.currentTimeMillis(), 256 | 16 | 1, "unseen");
        app.sendBroadcast(new Intent("com.jalberix.wiatag.CHAT_MESSAGE_ACTION").putExtra("chat_location_entity_id", second));
        frames();
        assertEquals("unseen", shadowOf(shadowOf(nm).getNotification(183)).getContentText().toString());

        // The notification's saved intent is delivered to the same MainActivity as a new intent;
        // on resume, the chat shows both rows and the notification is cleared.
        PendingIntent open = shadowOf(nm).getNotification(183).contentIntent;
        activity.newIntent(shadowOf(open).getSavedIntent());
        activity.resume();
        waitUntil(() -> list() != null && messages().size() == 2);
        assertTrue(ChatController.Companion.isVisible());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    // ---- CHAT-12 the attach button swaps the input for the panel; Back closes the panel first
    @Test
    public void attachButtonShowsPanelAndBackClosesIt() {
        openChat();
        View panel = activity.get().findViewById(R.id.attachmentsPanelView);
        assertEquals(View.GONE, panel.getVisibility());
        activity.get().findViewById(R.id.attachButton).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Labels and ids are listed in the same order; each button's second child holds its label.
        String[] labels = {"Camera", "Gallery", "QR code", "SOS", "Position"};
        int[] ids = {R.id.apv_1, R.id.apv_2, R.id.apv_3, R.id.apv_4, R.id.apv_5};
        for (int i = 0; i < ids.length; i++) {
            ViewGroup button = panel.findViewById(ids[i]);
            assertEquals(labels[i], ((TextView) button.getChildAt(1)).getText().toString());
        }
        // The first Back only hides the panel and leaves the chat on screen; the second Back
        // leaves the chat.
        activity.get().onBackPressed();
        frames();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(ChatController.Companion.isVisible());
        activity.get().onBackPressed();
        frames();
        assertFalse(ChatController.Companion.isVisible());
    }

    // ---- CHAT-13 action mode: count in the title, Resend only for failed messages, off when empty
    @Test
    public void actionModeCountsSelectionAndOffersResendOnlyForFailed() {
        long now = System.currentTimeMillis();
        // Three rows: 16|8 maps to FAILED, 16|8|1 to a sent NORMAL message and 512|16|8 to
        // SENDING, as the mapping test expects.
        row(now - 3000, 16 | 8, "failed");
        row(now - 2000, 16 | 8 | 1, "sent");
        row(now - 1000, 512 | 16 | 8, "sending");
        openChat();
        // A long click on a message that is still sending starts no action mode.
        bubble("sending").performLongClick();
        assertNull(actionMode());
        ActionMode mode = select("failed");
        assertEquals("1 selected", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.resendItem).isVisible());
        // With a sent message added, the title counts 2 and Resend is hidden.
        bubble("sent").performClick();
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.resendItem).isVisible());
        // Clicking both again deselects them, and the empty selection ends the action mode.
        bubble("sent").performClick();
        bubble("failed").performClick();
        assertNull(actionMode());
    }

    // ---- CHAT-14 a message with a link shows the preview of the first URL (a local page)
    @Test
    public void linkPreviewOfFirstUrlFromLocalPage() throws Exception {
        // A loopback HTTP server on a free port serves the same page for any path, with 200 for
        // /page and 404 for the rest.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>Doc</title><meta property=\"og:title\" content=\"Local page\">"
                    + "<meta property=\"og:description\" content=\"Served on loopback\"></head><body></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/page") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Two links in one message: the preview is expected from the first, /page.
        String text = "see " + base + "/page and " + base + "/other";
        row(System.currentTimeMillis() - 1000, 256 | 16 | 1, text);
        openChat();
        // The app starts ParseExecutorService to fetch the page; the test takes that start and
        // runs the service itself.
        Intent parse = waitFor(() -> nextService(ParseExecutorService.class));
        // Robolectric's ResultReceiver answers on the sending thread; the manager's Handler answers on the main one
        String key = "com.jalberix.ordermanagement.ExtraResultReceiver";
        ResultReceiver reply = parse.getParcelableExtra(key);
        // The original receiver is wrapped so that its reply is posted to the main looper, which
        // waitUntil idles.
        parse.putExtra(key, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                new Handler(Looper.getMainLooper()).post(() -> reply.send(code, data));
            }
        });
        ServiceController<ParseExecutorService> service = Robolectric.buildService(ParseExecutorService.class, parse);
        service.create().startCommand(0, 1);
        // bubble() throws until the row is laid out; waitFor retries on that until the preview
        // title's container is visible.
        waitUntil(() -> bubble(text).getRootView() != null
                && ((View) bubble(text).findViewById(R.id.titleTextView).getParent()).getVisibility() == View.VISIBLE);
        View bubble = bubble(text);
        assertEquals("Local page", ((TextView) bubble.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Served on loopback", ((TextView) bubble.findViewById(R.id.descriptionTextView)).getText().toString());
        // The host shown is the URL's host without the port.
        assertEquals("127.0.0.1", ((TextView) bubble.findViewById(R.id.hostTextView)).getText().toString());
        service.destroy();
    }

    // ---- CHAT-15 the image viewer shows a local photo
    @Test
    public void imageViewerShowsPhoto() throws Exception {
        // A 40 by 30 PNG in the files folder.
        File photo = png("viewer.png");
        ActivityController<ImagesActivity> viewer = Robolectric.buildActivity(ImagesActivity.class,
                new Intent(app, ImagesActivity.class).putStringArrayListExtra(ImagesActivity.class.getName() + ".extra_urls",
                        new ArrayList<>(Collections.singletonList(photo.getPath())))).setup();
        // The progress bar going GONE marks the end of the load; only then is the image drawable
        // checked.
        waitUntil(() -> {
            View progress = viewer.get().findViewById(R.id.progressBar);
            return progress != null && progress.getVisibility() == View.GONE;
        });
        assertNotNull(((ImageView) viewer.get().findViewById(R.id.imageView)).getDrawable());
        // The close button finishes the viewer.
        viewer.get().findViewById(R.id.closeButton).performClick();
        assertTrue(viewer.get().isFinishing());
        viewer.pause().stop().destroy();
    }

    // ---- CHAT-16 a photo message loads its image into the bubble
    @Test
    public void photoMessageLoadsImageIntoBubble() throws Exception {
        LocationEntity picture = entity(System.currentTimeMillis() - 1000, 1024 | 8 | 1, "");
        picture.setImage(png("bubble.png"));
        LocationDatabase.getInstance(app).insertLocation(picture);
        openChat();
        // Glide loads the PNG off the main thread, so the test polls until the picture view has a
        // drawable.
        waitUntil(() -> ((ImageView) holder(AttachmentType.IMAGE).itemView.findViewById(R.id.pictureImageView)).getDrawable() != null);
    }

    // ---- CHAT-17 drawing the list pins the date header: a header row at the top is hidden under it
    @Test
    public void drawingTheListPinsTheDateHeader() {
        // Fifteen rows two days back and fifteen yesterday give position 0 a header, 1 to 15 a0 to
        // a14, 16 a header and 17 to 31 b0 to b14.
        for (int i = 0; i < 15; i++) row(day(-2) + i * 1000, 16 | 8 | 1, "a" + i);
        for (int i = 0; i < 15; i++) row(day(-1) + i * 1000, 16 | 8 | 1, "b" + i);
        openChat();
        RecyclerView list = list();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // An offscreen bitmap the size of the list; drawing the list onto it is what hides or
        // shows the header rows checked here.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // With position 0 at the top, the first child is the first day's header; drawing hides it
        // under the pinned header.
        layout.scrollToPositionWithOffset(0, 0);
        frames();
        View earlier = list.getChildAt(0);
        list.draw(canvas);
        assertEquals(View.INVISIBLE, earlier.getVisibility());
        // the next header row at the top takes the hidden place: the earlier one shows again
        layout.scrollToPositionWithOffset(16, 0);
        frames();
        View header = list.getChildAt(0);
        assertEquals(2, list.getChildViewHolder(header).getItemViewType());
        list.draw(canvas);
        assertEquals(View.INVISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, earlier.getVisibility());
        // At position 18 no header row is at the top, so drawing leaves the second header visible.
        layout.scrollToPositionWithOffset(18, 0);
        frames();
        list.draw(canvas);
        assertEquals(View.VISIBLE, header.getVisibility());

        // a bubble's shape fills the bubble alone, though the canvas is the whole list's
        MessageConstraintLayout bubble = bubbleIn(list);
        // The canvas only records the rounded rectangles the bubble draws; the union of an empty
        // RectF with a rectangle becomes that rectangle, so drawn ends as the bounding box of all
        // of them.
        RectF drawn = new RectF();
        bubble.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.union(rect);
            }
        });
        // The expected box is the bubble's own bounds from 0,0, not its place in the list.
        assertEquals(new RectF(0, 0, bubble.getWidth(), bubble.getHeight()), drawn);
    }

    /**
     * Depth-first search in child order for the first MessageConstraintLayout at or below the
     * view; null when there is none.
     */
    private static MessageConstraintLayout bubbleIn(View view) {
        if (view instanceof MessageConstraintLayout) return (MessageConstraintLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MessageConstraintLayout bubble = bubbleIn(((ViewGroup) view).getChildAt(i));
            if (bubble != null) return bubble;
        }
        return null;
    }

    // ---- helpers

    private void openChat() {
        // A root_controller_extra of 1 lands MainActivity on the chat, which the wait for list()
        // confirms; frames() then lets the first load lay out.
        Intent intent = new Intent(app, MainActivity.class).putExtra("root_controller_extra", 1);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil(() -> list() != null);
        frames();
    }

    /**
     * The send button is clicked with whatever text was set, a blank one included.
     */
    private void type(String text) {
        ((TextView) activity.get().findViewById(R.id.inputEditText)).setText(text);
        activity.get().findViewById(R.id.sendButton).performClick();
    }

    /**
     * Opens the panel and clicks its direct child whose tag is the requested AttachmentType; fails
     * the test when no child carries that tag.
     */
    private void attach(AttachmentType type) {
        activity.get().findViewById(R.id.attachButton).performClick();
        View panel = activity.get().findViewById(R.id.attachmentsPanelView);
        for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {
            View button = ((ViewGroup) panel).getChildAt(i);
            if (button.getTag() == type) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + type);
    }

    /** Answers the activity the chat started for a result, as that activity would. */
    private void answer(Class<? extends Activity> started, Intent result) {
        // Checks that the next activity started for a result is the expected one before delivering
        // RESULT_OK with the given data.
        ShadowActivity shadow = shadowOf(activity.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(started.getName(), request.intent.getComponent().getClassName());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A long click on the first bubble starts the selection and clicks on the others toggle them
     * in; returns the chat's current ActionMode, null when there is none.
     */
    private ActionMode select(String first, String... more) {
        bubble(first).performLongClick();
        for (String text : more) bubble(text).performClick();
        return actionMode();
    }

    private ActionMode actionMode() {
        // Reads the activity's private router, takes the top controller of its backstack, and from
        // that controller's chatManager reads the actionMode field.
        Router router = (Router) field(activity.get(), "router");
        Object controller = router.getBackstack().get(router.getBackstackSize() - 1).controller();
        return (ActionMode) field(field(controller, "chatManager"), "actionMode");
    }

    /**
     * Looks for the field from the object's class up through its superclasses, so a private field
     * declared on a parent is found; the first class declaring the name wins.
     */
    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /**
     * Each call simulates one GPS location from location(), stamped with the current time.
     */
    private void fix() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location());
    }

    /**
     * The coordinates 53.9 and 27.56 recur in the assertions on records, texts and geo URIs.
     */
    private static Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(53.9);
        location.setLongitude(27.56);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Builds an unsaved row with the given time and flags; a text parameter is added only for
     * non-empty text, so "" leaves the row without one.
     */
    private static LocationEntity entity(long time, int flags, String text) {
        LocationEntity entity = new LocationEntity(null, time, -1, null, null, -1, -1, null);
        entity.setFlags(flags);
        if (!text.isEmpty()) entity.addTextParameter("text", text);
        return entity;
    }

    /**
     * Inserts the row and returns the id read from the entity after insertLocation.
     */
    private long row(long time, int flags, String text) {
        LocationEntity entity = entity(time, flags, text);
        LocationDatabase.getInstance(app).insertLocation(entity);
        return entity.getId();
    }

    /**
     * A 40 by 30 PNG with all pixels at zero, enough for Glide and the viewer to decode.
     */
    private File png(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** 10:00 local time, the given number of days from today. */
    private static long day(int days) {
        // Only the hour and minute are set, so the seconds and milliseconds stay as now: at
        // 14:23:05.120, day(-1) is yesterday at 10:00:05.120.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    private RecyclerView list() {
        return activity.get().findViewById(R.id.messagesRecyclerView);
    }

    private MessageList items() {
        // The adapter's items, day headers included.
        return ((ChatAdapter) list().getAdapter()).getItems();
    }

    private List<Message<?>> messages() {
        List<Message<?>> result = new ArrayList<>();
        for (int i = 0; i < items().size(); i++) {
            // Type 2 items are day headers and are skipped; the others unwrap to their Message.
            if (items().getItemType(i) != 2) result.add((Message<?>) items().getItem(i).getItem());
        }
        return result;
    }

    private Message<?> message(String text) {
        // The first message with exactly this text, or null.
        for (Message<?> m : messages()) if (m.getText().equals(text)) return m;
        return null;
    }

    private boolean sent(String text) {
        Message<?> m = message(text);
        // The payload is the row id, so the row is read back to check flag 1; a missing row
        // throws, which waitFor retries.
        return m != null && m.getState() == MessageState.NORMAL
                && LocationDatabase.getInstance(app).findLocationById((Long) m.getPayload()).hasFlag(1);
    }

    private View bubble(String text) {
        return itemView(text).findViewById(R.id.bubbleView);
    }

    /** The list row of the message with this text. */
    private View itemView(String text) {
        // frames() runs first so the list's children match the latest data; only rows currently
        // attached to the list are searched.
        frames();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof BaseMessageView
                    && ((BaseMessageView) child).getMessageTextView().getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /**
     * Returns the first attached holder whose message has an attachment of this type.
     */
    private MessageViewHolder holder(AttachmentType type) {
        frames();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MessageViewHolder && ((MessageViewHolder) holder).getMessage().getAttachment() != null
                    && ((MessageViewHolder) holder).getMessage().getAttachment().getType() == type) {
                return (MessageViewHolder) holder;
            }
        }
        throw new AssertionError("no holder " + type);
    }

    private long lastScheduleTimeout() {
        // Keeps the extra of the last matching broadcast; 0 when none was sent.
        long timeout = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK".equals(intent.getAction())) {
                timeout = intent.getLongExtra("schedule_timeout_extra", 0);
            }
        }
        return timeout;
    }

    /**
     * Started services that do not match are taken off the queue and dropped; null when none
     * matches, so waitFor keeps polling.
     */
    private Intent nextService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs the main looper through a few frames (layout, animations, posted work). */
    private static void frames() {
        // Twenty steps of 50 ms advance the main looper's clock by one second, running what falls
        // due.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitUntil(Callable<Boolean> condition) {
        // A false condition becomes null, which waitFor treats as not yet met.
        waitFor(() -> condition.call() ? Boolean.TRUE : null);
    }

    /** Polls with a deadline, running the main looper between tries. */
    private static <T> T waitFor(Callable<T> probe) {
        // A 30 s deadline; each try first idles the main looper, and a probe that throws is
        // retried until the deadline, after which its error is rethrown wrapped.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = probe.call();
                if (value != null) return value;
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                // The pause lets the database, server and loading threads make progress between
                // tries.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
