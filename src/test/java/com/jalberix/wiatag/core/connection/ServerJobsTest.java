/*
 * Drives the app's server-reporting paths end to end under Robolectric, against a TrackingServer
 * on a loopback port that accepts a single unit and password. Each test writes connection settings
 * into SettingsStore and triggers a ServerReporter call, the ConnectionService, or a raw
 * PacketClient. It then checks three things: the strings the callbacks put on the shared events
 * queue, the records and remote state the server captured, and the flags and unsent state of rows
 * in LocationDatabase. All asynchronous work is waited on by polling, with next() and await() each
 * giving up after 60 s; tearDown closes the server, so every test gets a fresh port.
 */
package com.jalberix.wiatag.core.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.jalberix.wiatag.Constants;
import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.core.lbs.BinaryRecords;
import com.jalberix.wiatag.core.lbs.ClientListener;
import com.jalberix.wiatag.core.lbs.GeoPoint;
import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.core.lbs.PacketClient;
import com.jalberix.wiatag.core.lbs.SettingsWriter;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.PushRegistry;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.TrackingServer;

/** The server jobs SERVER-1..14 against the tracking-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The only unit and password the server is built to accept; tests switch unit_id to "999" or
     * the password to "wrong" to get refusals.
     */
    private static final String UNIT = "1001", PASSWORD = "secret";
    /**
     * Fix time given to deliverFix; server4 still expects the report time near the current clock
     * rather than this value.
     */
    private static final long T = 1700000000000L;
    /**
     * Thread-safe queue filled by callbacks on whatever thread reports and drained in order by
     * next(); being unbounded, adding never blocks a reporter.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Application app;
    private TrackingServer server;

    /** Reports as the app's callers read them. */
    private final ReportCallback recorder = new ReportCallback() {
        // Each outcome becomes a string, so one assertEquals checks both which callback fired and
        // its details.
        @Override protected void onConnectFailed() { events.add("connect failed"); }
        @Override protected void onSendFailed() { events.add("send failed"); }
        @Override protected void onComplete() { events.add("done"); }
        // The tests pair these codes with causes: 1 no active network, 2 roaming, 3 server closed,
        // 5 unknown unit, 6 wrong password, 7 location disabled.
        @Override protected void onError(byte status) { events.add("error " + status); }
        // Formatted as "type resultCode"; a login check replies with type 1 when chat is disabled
        // and type 7 when it is enabled, as server3 shows.
        @Override protected void onReply(Packet packet) { events.add(packet.getType() + " " + packet.getResultCode()); }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before the application and database are first touched in this test.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; getPort() gives the real one, which is written to
        // server_port below.
        server = new TrackingServer(0, Collections.singletonMap(UNIT, PASSWORD)).start();
        set("server_host", "127.0.0.1");
        set("server_port", String.valueOf(server.getPort()));
        set("unit_id", UNIT);
        set("unit_password", PASSWORD);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void set(String key, String value) {
        // Every setting is stored as a string, booleans and numbers included, such as "true" and
        // "0".
        SettingsStore.setSetting(app, key, value);
    }

    private ConnectionSettings config() {
        // Rebuilt from the current settings on each call, so a test that changes unit_id or the
        // password must call config() again afterwards, as the refusal tests do.
        return AppUtils.buildConnectionConfig(app);
    }

    private SendOptions options() {
        return AppUtils.buildConnectionParameters(app);
    }

    private LocationDatabase db() {
        return LocationDatabase.getInstance(app);
    }

    private Object next() throws InterruptedException {
        // A null from poll means timeout, which becomes an assertion failure instead of a hang.
        Object event = events.poll(60, TimeUnit.SECONDS);
        assertNotNull("no report within 60 s", event);
        return event;
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    private void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.call()) {
            assertTrue("condition not met within 60 s", System.nanoTime() < deadline);
            // Runs work posted to the paused main looper, such as location callbacks and broadcast
            // receivers; the 20 ms sleep then gives background network threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Speed is in m/s, so 10 m/s reaches the server as 36 km/h (10 × 3.6); bearing 90 and accuracy
     * 5 come back as course and accuracy level.
     */
    private static Location fix(double latitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(27.56);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setAccuracy(5);
        fix.setTime(time);
        return fix;
    }

    /** The GPS answers the app's current-location request. */
    private void deliverFix() {
        // Must follow the ServerReporter call, whose pending location request is what this fix
        // answers; idle() then runs the listener on the main thread.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(53.9, T));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long storeFix(long time) {
        // Latitude 50 + time % 7 makes rows tell apart; for example, time 1000 gives 1000 % 7 = 6,
        // so latitude 56.
        LocationEntity entity = new LocationEntity(fix(50 + time % 7, time), time, 80, null, null, -1, 0, null);
        db().insertLocation(entity);
        // The id is read from the entity after insertLocation, so the insert must have filled it
        // in.
        return entity.getId();
    }

    private TrackingServer.Record only() {
        List<TrackingServer.Record> records = server.getRecords();
        // Fails unless the server captured exactly one record.
        assertEquals(1, records.size());
        return records.get(0);
    }

    private int flagsOfSent() {
        // Reads the row again from the database, so flags added after sending are seen, not the
        // entity's state as it was handed to the callback.
        return db().findLocationById(recorder.getEntity().getId()).getFlags();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates a copy so broadcasts sent while scanning cannot disturb the loop.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /** The tracking service as ConnectionService's bind reaches it, started by the app. */
    private ServiceController<WiaTagServiceImpl> startTracking() {
        ServiceController<WiaTagServiceImpl> tracking = Robolectric.buildService(WiaTagServiceImpl.class).create();
        // Robolectric does no real binding; this maps the service's intent to this instance's
        // binder so ConnectionService's bindService reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WiaTagServiceImpl.class),
                new ComponentName(app, WiaTagServiceImpl.class), tracking.get().onBind(null));
        return tracking.startCommand(0, 1);
    }

    /** Waits for ConnectionService's start intent and starts the service with it. */
    private Intent connectionStart() throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            // getNextStartedService removes each intent it returns, so this drains every started
            // service and keeps the last ConnectionService one; the one-element array lets the
            // lambda store it.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (ConnectionService.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void server1_connectModeOneUploadsStoredFixesAndRearmsTheAlarm() throws Exception {
        long now = System.currentTimeMillis();
        // Two stored rows, two minutes and one minute old; starting tracking is what makes the app
        // ask for ConnectionService.
        long first = storeFix(now - 120000);
        storeFix(now - 60000);
        ServiceController<WiaTagServiceImpl> tracking = startTracking();
        ServiceController<ConnectionService> connection = Robolectric.buildService(ConnectionService.class, connectionStart()).create().startCommand(0, 1);
        await(() -> db().queryUnsentLocations(-1).isEmpty());

        List<TrackingServer.Record> records = server.getRecords();
        // Times go out as whole seconds: the millisecond value divided by 1000 and cut to an int.
        assertEquals((int) ((now - 120000) / 1000), records.get(0).time);
        assertEquals(50 + (now - 120000) % 7, records.get(0).latitude, 1e-9);
        assertEquals(27.56, records.get(0).longitude, 1e-9);
        assertEquals(5, records.get(0).packetType);
        // Rows uploaded by this path end with flags 3; on-demand sends in later tests also carry 8
        // and a kind bit.
        assertEquals(3, db().findLocationById(first).getFlags());
        connection.destroy();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals("com.jalberix.wiatag.CONNECTION", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The next upload is armed 300000 ms (5 minutes) ahead; the bounds use 'now' from before
        // the run and the clock after it.
        assertTrue(alarm.triggerAtTime >= now + 300000 && alarm.triggerAtTime <= System.currentTimeMillis() + 300000);
        // the alarm's broadcast reaches the receiver the app registers, which starts the next upload
        storeFix(now);
        // Firing the pending intent and idling lets the registered receiver ask for
        // ConnectionService, which connectionStart then picks up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(ConnectionService.class, connectionStart()).create().startCommand(0, 1);
        await(() -> db().queryUnsentLocations(-1).isEmpty());
        // Expects the new fix at the index equal to the record count read after the first run.
        assertEquals((int) (now / 1000), server.getRecords().get(records.size()).time);
        tracking.destroy();
    }

    @Test
    public void server2_onDemandUploadResendsWhatABatchAckLeftOut() throws Exception {
        // With a limit of 2 and five rows, the test expects all five records in time order and no
        // unsent row, so rows left out of an acknowledgement are sent again.
        server.setBatchLimit(2);
        long now = System.currentTimeMillis();
        // Five rows one minute apart, starting five minutes ago.
        for (int i = 0; i < 5; i++) storeFix(now - 300000 + i * 60000);

        ServerReporter.startLocationSender(app, config(), options(), recorder);

        assertEquals("done", next());
        List<TrackingServer.Record> records = server.getRecords();
        assertEquals(5, records.size());
        for (int i = 0; i < 5; i++) assertEquals((int) ((now - 300000 + i * 60000) / 1000), records.get(i).time);
        assertTrue(db().queryUnsentLocations(-1).isEmpty());
    }

    @Test
    public void server3_loginCheckReportsTheServersAnswer() throws Exception {
        set("KEY_CHAT_IS_ENABLED", "false");
        ServerReporter.requestCrcCheck(app, config(), recorder);
        assertEquals("1 Success", next());

        set("KEY_CHAT_IS_ENABLED", "true");
        set("unit_id", "999");
        // The reply type is now 7 because chat was just enabled.
        ServerReporter.requestCrcCheck(app, config(), recorder);
        assertEquals("7 ErrorNoSuchUnit", next());
        set("unit_id", UNIT);
        set("unit_password", "wrong");
        ServerReporter.requestCrcCheck(app, config(), recorder);
        assertEquals("7 ErrorIncorrectPassword", next());
        // the server holds no remote-control state for the unit: its CRC 0 is not the app's
        assertEquals(2, broadcasts("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT").size());
    }

    @Test
    public void server4_sosSendsTheCurrentFixWithAlarmFlagAndBattery() throws Exception {
        set("send_parameter_battery_level", "true");
        // Level 40 on a scale of 50 is 80 percent, the battery value the server expects; being
        // sticky, the intent is there when the app reads the battery state later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));

        ServerReporter.sendCurrentLocation(app, config(), options(), recorder);
        deliverFix();

        assertEquals("done", next());
        TrackingServer.Record sos = only();
        assertTrue(sos.alarm);
        assertEquals(53.9, sos.latitude, 1e-9);
        assertEquals(27.56, sos.longitude, 1e-9);
        assertEquals(36, (int) sos.speed);
        assertEquals(90, (int) sos.course);
        assertEquals(5, (int) sos.accuracyLevel);
        assertEquals(80, (int) sos.battery);
        // Allows 60 s of drift against the clock at assertion time.
        assertEquals(System.currentTimeMillis() / 1000, sos.time, 60);
        // SOS flags are 15: the 8|2|1 that other on-demand sends in these tests end with, plus 4.
        assertEquals(8 | 4 | 2 | 1, flagsOfSent());
    }

    @Test
    public void server5_positionAsTextCarriesLatitudeAndLongitude() throws Exception {
        ServerReporter.sendLocationText(true, app, config(), options(), recorder);
        deliverFix();

        assertEquals("done", next());
        // Latitude comes first, then longitude, separated by "; ".
        assertEquals("53.9; 27.56", only().params.get("text"));
        assertEquals(53.9, only().latitude, 1e-9);
        // Each message kind adds its own bit to 8|2|1: 128 position text, 16 chat, 64 QR code, 32
        // NFC tag, 1024 photo.
        assertEquals(128 | 8 | 2 | 1, flagsOfSent());
    }

    @Test
    public void server6_chatTextIsSentWithTheFix() throws Exception {
        ServerReporter.sendTextEvent(app, config(), options(), "On my way", recorder);
        deliverFix();

        assertEquals("done", next());
        assertEquals("On my way", only().params.get("text"));
        assertEquals(16 | 8 | 2 | 1, flagsOfSent());
    }

    @Test
    public void server7_qrCodeAndNfcTagAreSentAsTheirOwnParamsAndText() throws Exception {
        ServerReporter.sendQrCode(app, config(), options(), "QR-42", recorder);
        deliverFix();
        assertEquals("done", next());
        assertEquals(64 | 8 | 2 | 1, flagsOfSent());
        ServerReporter.sendNfcTag(app, config(), options(), "04A2", recorder);
        deliverFix();
        assertEquals("done", next());
        assertEquals(32 | 8 | 2 | 1, flagsOfSent());

        List<TrackingServer.Record> records = server.getRecords();
        assertEquals("QR-42", records.get(0).params.get("qr"));
        assertEquals("QR-42", records.get(0).params.get("text"));
        assertEquals("04A2", records.get(1).params.get("nfc"));
        assertEquals("04A2", records.get(1).params.get("text"));
    }

    @Test
    public void server8_photosGoOutOneByOneWithTheirImageBytes() throws Exception {
        // Both files get the same decoded bytes, so checking the second record's image also covers
        // what the first carried.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        List<File> photos = Arrays.asList(new File(app.getCacheDir(), "a.png"), new File(app.getCacheDir(), "b.png"));
        for (File photo : photos) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(png);
            }
        }

        // One record per photo, in list order, with only the file name and no directory as
        // imageName.
        ServerReporter.sendPhotos(true, app, photos, config(), options(), recorder);
        deliverFix();

        assertEquals("done", next());
        List<TrackingServer.Record> records = server.getRecords();
        assertEquals(2, records.size());
        assertEquals("a.png", records.get(0).imageName);
        assertEquals("b.png", records.get(1).imageName);
        assertArrayEquals(png, records.get(1).image);
        assertTrue(db().queryUnsentLocations(-1).isEmpty());
        // The newest row holds the photo bit, and no stored row is left unsent.
        assertEquals(1024 | 8 | 2 | 1, db().findLatestLocation().getFlags());
    }

    @Test
    public void server9_statusValueServiceStatusAndFirstStartReachTheServer() throws Exception {
        // The server keeps value types: status_index arrives as the Integer 2, not the text "2".
        ServerReporter.sendTextParameters(app, Pair.create("status_index", 2), Pair.create("status", "Busy"), config(), options(), recorder);
        deliverFix();
        assertEquals("done", next());
        ServerReporter.sendStatus(app, 3, null, null, true, config(), options(), recorder);
        assertEquals("done", next());
        ServerReporter.sendStatus(app, null, true, null, false, config(), options(), recorder);
        ServerReporter.sendFirstStart(app, config());
        // Two of these calls are not awaited through the queue, so the test waits for the server
        // to hold three records.
        await(() -> server.getRecords().size() == 3);

        List<TrackingServer.Record> records = server.getRecords();
        assertEquals("Busy", records.get(0).params.get("status"));
        assertEquals(2, records.get(0).params.get("status_index"));
        assertEquals(3, records.get(1).params.get("ls"));
        assertEquals(1, records.get(2).params.get("first_start"));
        await(() -> db().queryUnsentLocations(-1).isEmpty());
    }

    @Test
    public void server10_configFileIsUploadedUnderItsName() throws Exception {
        String json = "{\"server_port\":\"20963\"}";
        // The record's "config" param holds the file name, and a param named after the file holds
        // the JSON as UTF-8 bytes.
        ServerReporter.sendConfigFile(json, app, config(), "cfg.json");

        await(() -> server.getRecords().size() == 1);
        assertEquals("cfg.json", only().params.get("config"));
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), (byte[]) only().params.get("cfg.json"));
        // The upload also leaves a stored row, which is sent along with it.
        await(() -> db().queryUnsentLocations(-1).isEmpty());
    }

    @Test
    public void server11_storedMessageIsResent() throws Exception {
        long now = System.currentTimeMillis();
        // A stored text message with no location; sending it keeps its stored time rather than the
        // clock.
        LocationEntity message = new LocationEntity(null, now, -1, null, null, -1, -1, null);
        message.addFlags(8);
        message.addTextParameter("text", "again");
        db().insertLocation(message);

        ServerReporter.sendLocation(db().findLocationById(message.getId()), app, config(), options(), recorder);

        assertEquals("done", next());
        assertEquals("again", only().params.get("text"));
        assertEquals((int) (now / 1000), only().time);
        // Sending adds only bit 1 to the stored 8.
        assertEquals(8 | 1, flagsOfSent());
    }

    @Test
    public void server12_remoteControlStateIsSetAndItsCrcMatchesTheNextCheck() throws Exception {
        set("enable_remote_control", "true");
        // The same token must come back as the server's hash: the push registration id when Play
        // Services is present, otherwise the default id built from keyFirst.
        String token = AppUtils.isGooglePlayServicesAvailable(app) ? PushRegistry.getRegistrationId(app)
                : Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst);

        ServerReporter.sendRemoteControlState(app, true, true, config(), token, recorder, Constants.keyFirst);

        assertEquals("6 Success", next());
        TrackingServer.RemoteState state = server.getRemoteState(UNIT);
        assertEquals(app.getPackageName(), state.login);
        assertEquals(token, state.hash);
        // The server stores the CRC of the current config, so the next check replies Success and,
        // unlike server3, broadcasts no CRC mismatch.
        assertEquals(config().crc, state.crc);
        ServerReporter.requestCrcCheck(app, config(), recorder);
        assertEquals("7 Success", next());
        assertTrue(broadcasts("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT").isEmpty());
    }

    @Test
    public void server13_connectModeZeroKeepsTheConnectionForNewFixesAndServerCommands() throws Exception {
        set("data_sending_mode", "0");
        storeFix(System.currentTimeMillis());
        ServiceController<WiaTagServiceImpl> tracking = startTracking();
        ServiceController<ConnectionService> connection = Robolectric.buildService(ConnectionService.class, connectionStart()).create().startCommand(0, 1);
        // Waits for both the drain and one open connection for the unit.
        await(() -> db().queryUnsentLocations(-1).isEmpty() && server.connectionCount(UNIT) == 1);
        // On this open connection the first BG_ERROR broadcast carries 0.
        assertEquals(0, broadcasts("com.jalberix.wiatag.BG_ERROR").get(0).getIntExtra("bg_connection_error", -1));

        // a new fix starts the connection again: the waiting uploader sends it on the open connection
        storeFix(System.currentTimeMillis());
        // Reuses the same service instance with start id 2; the asserts below expect the new row
        // sent without a second connection.
        connection.withIntent(connectionStart()).startCommand(0, 2);
        await(() -> db().queryUnsentLocations(-1).isEmpty());
        assertEquals(2, server.getRecords().size());
        assertEquals(1, server.connectionCount(UNIT));

        List<String> commands = new ArrayList<>();
        // Registered before the command is pushed so the broadcast is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getStringExtra("server_tcp_command_extra"));
            }
        }, new IntentFilter("com.jalberix.wiatag.NEW_TCP_COMMAND"));
        // pushCommand returns 1 here, while exactly one connection is open for the unit.
        assertEquals(1, server.pushCommand(UNIT, "get_position"));
        await(() -> commands.contains("get_position"));
        connection.destroy();
        tracking.destroy();
        // Destroying both services must close the connection on the server side.
        await(() -> server.connectionCount(UNIT) == 0);
    }

    @Test
    public void server14_clientFramesAuthAndBatchTheWayTheServerReadsThem() throws Exception {
        // One record that uses every SettingsWriter field, packed into a single compressed batch.
        Packet batch = new Packet.CompressedPacketBuilder().appendAll(Collections.singletonList(new SettingsWriter()
                .setHeader(1700000000).putString("s", "hi").putBytes("b", new byte[]{1, 2}).putInt("i", -5)
                .putFloat("f", 1.5f).putLong("l", 1L << 40).putDouble("d", 2.25)
                .setPosition(new GeoPoint(27.56, 53.9, 200, (short) 36, (short) 90, (byte) 5))
                .setPayload("p.jpg", new byte[]{9}).setAccuracy(4.5f).enableFlag().setBattery((byte) 80).setLabel("gps")
                .setRecords(new BinaryRecords(new int[]{11}, 257, 2, new int[]{1234}, new int[]{-70}, null)).toBytes())).build();
        PacketClient client = new PacketClient();
        client.connect("127.0.0.1", server.getPort(), new ClientListener() {
            @Override public void onConnected() {
                // Auth is sent only once the channel is connected.
                client.sendPacket(new Packet.AuthPacketBuilder().setCredentials(UNIT, PASSWORD).setReauth(true).build());
            }
            @Override public void onPacketReceived(Packet packet) {
                events.add(packet.getType() + " " + packet.getResult() + " " + packet.getSequence());
                // The batch goes out only after the type-7 auth reply; any other reply ends the
                // connection.
                if (packet.getType() == 7) client.sendPacket(batch);
                else client.disconnect();
            }
            @Override public void onDisconnected() { }
            @Override public void onConnectFailed() { events.add("connect failed"); }
            @Override public void onSendFailed() { events.add("send failed"); }
        }, command -> { });

        // Auth reply: type 7, result 0, sequence 0; the batch reply that follows is type 5, result
        // 1.
        assertEquals("7 0 0", next());
        assertEquals("5 1 0", next());
        TrackingServer.Record r = only();
        assertEquals(1700000000, r.time);
        assertEquals("hi", r.params.get("s"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) r.params.get("b"));
        // Relies on the server keeping params in insertion order: after s and b come i, f, l and d
        // at positions 2 to 5.
        assertEquals(Arrays.asList(-5, 1.5f, 1L << 40, 2.25), new ArrayList<>(r.params.values()).subList(2, 6));
        assertEquals(27.56, r.longitude, 1e-9);
        assertEquals(53.9, r.latitude, 1e-9);
        assertEquals(200, r.altitude, 1e-9);
        assertEquals(Arrays.asList(36, 90, 5, 80), Arrays.asList(r.speed, r.course, r.accuracyLevel, r.battery));
        assertEquals("p.jpg", r.imageName);
        assertEquals(4.5f, r.accuracy, 0);
        assertTrue(r.alarm);
        assertEquals("gps", r.label);
        // Each cell comes back flattened into one array: 11, 257, 2, 1234, -70.
        assertArrayEquals(new int[]{11, 257, 2, 1234, -70}, r.cells.get(0));
    }

    @Test
    public void noNetworkRoamingAndNoFixStopASendBeforeConnecting() throws Exception {
        // Roaming stops both calls before any connection, with code 2.
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        ServerReporter.sendStatus(app, 3, null, null, true, config(), null, recorder);
        assertEquals("error 2", next());
        ServerReporter.startLocationSender(app, config(), options(), recorder);
        assertEquals("error 2", next());

        // Roaming is still set, yet the code becomes 1, so a missing network is reported ahead of
        // roaming.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ServerReporter.sendStatus(app, 3, null, null, true, config(), null, recorder);
        assertEquals("error 1", next());
        ServerReporter.startLocationSender(app, config(), options(), recorder);
        assertEquals("error 1", next());
        ConnectionReceiver.startConnection(app, new Intent());
        // The background start reports 2 in its bg_connection_error extra, not the ServerReporter
        // code.
        assertEquals(2, broadcasts("com.jalberix.wiatag.BG_ERROR").get(0).getIntExtra("bg_connection_error", -1));

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Even with the network still absent, this call reports 7 once location is off.
        ServerReporter.sendLocationText(false, app, config(), options(), recorder);
        assertEquals("error 7", next());

        List<LocationEntity> unsent = db().queryUnsentLocations(-1);
        assertEquals(2, unsent.size());
        // The second row keeps flags 8 without the 1 that sent rows gain.
        assertEquals(8, unsent.get(1).getFlags());
        assertTrue(server.getRecords().isEmpty());
        // No attempt got as far as starting ConnectionService.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void serverRefusalsAndNoServerGiveErrors5_6_3AndKeepRowsUnsent() throws Exception {
        set("unit_id", "999");
        // An unknown unit gives 5 and a wrong password gives 6, for a single status and for a
        // batch upload alike.
        ServerReporter.sendStatus(app, 3, null, null, true, config(), null, recorder);
        assertEquals("error 5", next());
        ServerReporter.startLocationSender(app, config(), options(), recorder);
        assertEquals("error 5", next());

        set("unit_id", UNIT);
        set("unit_password", "wrong");
        ServerReporter.sendStatus(app, 3, null, null, true, config(), null, recorder);
        assertEquals("error 6", next());
        ServerReporter.startLocationSender(app, config(), options(), recorder);
        assertEquals("error 6", next());

        // Snapshot of live threads, so the final check looks only at threads started by the
        // attempts below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        server.close();
        ServerReporter.sendStatus(app, 3, null, null, true, config(), null, recorder);
        assertEquals("error 3", next());
        ServerReporter.startLocationSender(app, config(), options(), recorder);
        assertEquals("error 3", next());
        ServerReporter.requestCrcCheck(app, config(), recorder);
        // The CRC check reports a closed server through onConnectFailed, not through an error
        // code.
        assertEquals("connect failed", next());
        // the client's pipeline was built but its channel never became active: a send is dropped
        PacketClient client = new PacketClient();
        client.connect("127.0.0.1", server.getPort(), new ClientListener() {
            @Override public void onConnected() { }
            @Override public void onDisconnected() { }
            @Override public void onPacketReceived(Packet packet) { }
            @Override public void onConnectFailed() { events.add("connect failed"); }
            @Override public void onSendFailed() { events.add("send failed"); }
        }, command -> { });
        assertEquals("connect failed", next());
        client.sendPacket(new Packet.AuthPacketBuilder().setCredentials(UNIT, PASSWORD).build());

        List<LocationEntity> unsent = db().queryUnsentLocations(-1);
        // The three rows stored by the refused status sends stay unsent; the third still has flags
        // 8 without bit 1.
        assertEquals(3, unsent.size());
        assertEquals(8, unsent.get(2).getFlags());
        // no attempt leaves its event-loop thread running
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("nioEventLoopGroup")));
    }
}
