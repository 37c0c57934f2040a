/*
 * Drives the remote-control path on Robolectric. Commands from the server arrive as
 * NEW_TCP_COMMAND broadcasts, check alarms log in to fetch held commands, and push messages arrive
 * through PushService. Each test sends intents, runs the started services and then waits for
 * broadcasts, stored rows, settings or scheduled alarms. The settings, the test server, UNIT and
 * the intent helpers come from OutsideTestBase. The local helpers start services directly on an
 * intent and read the shadow AlarmManager.
 */
package com.jalberix.wiatag.core.remote_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.fcm.PushService;
import com.jalberix.wiatag.receivers.OutsideTestBase;
import com.jalberix.wiatag.util.PushRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class OutsideRemoteControlJobsTest extends OutsideTestBase {
    private static final String CHECK = "com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS";
    private static final String NEXT = "com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK";

    @Test
    public void outside11_serverCommandReachesTheChat() throws Exception {
        set("KEY_CHAT_IS_ENABLED", "true");
        // before and after bracket the send, so the alarm check below allows for the time the send
        // itself takes: the alarm must lie between before+30000 and after+30000.
        long before = System.currentTimeMillis();
        send(new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND").putExtra("server_tcp_command_extra", "{\"cmd\":\"chat\",\"arg\":\"hello\"}"));
        long after = System.currentTimeMillis();
        runStarted(RemoteControlService.class);
        await(true, () -> lastBroadcast("com.jalberix.wiatag.CHAT_MESSAGE_ACTION") != null);

        long id = lastBroadcast("com.jalberix.wiatag.CHAT_MESSAGE_ACTION").getLongExtra("chat_location_entity_id", -1);
        LocationEntity row = LocationDatabase.getInstance(app).findLocationById(id);
        assertEquals("hello", row.getTextParameter("text"));
        assertEquals(256 | 16 | 1, row.getFlags());
        // the next check goes 30 s on
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 30000 && at <= after + 30000);
    }

    @Test
    public void outside12_checkReceivesTheCommandThatTheServerPushed() throws Exception {
        // the app keeps no connection open: the server holds the command for the unit's next login
        server.pushCommand(UNIT, "{\"cmd\":\"get_config\"}");
        // The check intent starts TcpService, which is expected to log in and turn the held
        // command into a NEW_TCP_COMMAND broadcast with the same JSON.
        send(new Intent(CHECK));
        runStarted(TcpService.class);
        await(true, () -> lastBroadcast("com.jalberix.wiatag.NEW_TCP_COMMAND") != null);
        assertEquals("{\"cmd\":\"get_config\"}", lastBroadcast("com.jalberix.wiatag.NEW_TCP_COMMAND").getStringExtra("server_tcp_command_extra"));
    }

    @Test
    public void checkBackOff() {
        // timeout sent -> delay now, timeout carried to the next round
        long[][] rounds = {{-1, 10000, -1}, {-2, 30000, -2}, {-3, 30000, 30000}, {30000, 30000, 60000},
                {70000000, 70000000, 108000000}, {108000000, 108000000, 108000000}};
        for (long[] round : rounds) {
            long before = System.currentTimeMillis();
            send(new Intent(NEXT).putExtra("schedule_timeout_extra", round[0]));
            long after = System.currentTimeMillis();
            // Exactly two alarms after every round means each send replaces the alarms of the
            // round before instead of adding to them.
            assertEquals(2, alarms().getScheduledAlarms().size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() < before + round[1] || alarm.getTriggerAtMs() > after + round[1]) {
                    throw new AssertionError("timeout " + round[0] + ": alarm at +" + (alarm.getTriggerAtMs() - before));
                }
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                // Only the next-check alarm is checked for the carried timeout; the other alarm of
                // the pair is the check alarm fired below.
                if (NEXT.equals(fired.getAction())) assertEquals(round[2], fired.getLongExtra("schedule_timeout_extra", 0));
            }
        }
        // the check alarm starts the check with the unit's credentials
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Fires the check alarm left by the last round.
            if (CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarms().fireAlarm(alarm);
        }
        idle();
        // The unit's credentials reach TcpService as the parcelable ConnectionSettings extra under
        // auth_data_key.
        ConnectionSettings settings = next(TcpService.class, false).getParcelableExtra("auth_data_key");
        assertEquals(UNIT, settings.uniqueId);
    }

    @Test
    public void outside15_pushCommandAndToken() throws Exception {
        set("enable_remote_control", "true");
        // A new push token is expected to end up as the registration id in PushRegistry.
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"));
        assertEquals("token-1", PushRegistry.getRegistrationId(app));

        // The command arrives wrapped under "p" in the push's msg extra. Applying it stores
        // data_collection_mode as the string "1".
        push(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("msg", "{\"p\":{\"cmd\":\"config\",\"arg\":{\"data_collection_mode\":1}}}"));
        runStarted(RemoteControlService.class);
        await(true, () -> "1".equals(get("data_collection_mode")));
    }

    @Test
    public void remoteCommandRules() throws Exception {
        set("enable_remote_control", "true");
        set("KEY_CHAT_IS_ENABLED", "false");
        // run waits for the service to stop itself, so any broadcast the command leads to is
        // recorded before the assertion.
        run("{\"cmd\":\"ble\",\"arg\":\"ab12\"}");
        // The BLE argument is passed on as given, in lower case; storing and upper-casing it is
        // left to the receiver.
        assertEquals("ab12", lastBroadcast("com.jalberix.wiatag.ACTION_REMOTE_BLE_RECEIVE").getStringExtra("new_ble_uuid"));
        run("{\"cmd\":\"garmin\",\"arg\":\"go\"}");
        assertEquals("go", lastBroadcast("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE").getStringExtra("key_garmin_command"));
        run("{\"cmd\":\"get_config\"}");
        assertNotNull(lastBroadcast("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE"));
        // chat off: a chat message is dropped; malformed text is dropped
        run("{\"cmd\":\"chat\",\"arg\":\"hi\"}");
        run("not json");
        assertNull(lastBroadcast("com.jalberix.wiatag.CHAT_MESSAGE_ACTION"));
        // remote control off: no config is applied
        set("enable_remote_control", "false");
        run("{\"cmd\":\"config\",\"arg\":{\"data_collection_mode\":1}}");
        assertNull(lastBroadcast("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE"));

        // a push that only says a command waits: the server is checked
        Robolectric.buildService(RemoteControlService.class, new Intent("com.jalberix.wiatag.NEW_FIREBASE_COMMAND")).create().startCommand(0, 1);
        // Waiting for a TcpService start shows that the firebase signal leads to a server check.
        await(true, () -> next(TcpService.class, false) != null);
    }

    private void push(Intent intent) {
        // Starts PushService directly on the intent, then idles before the caller inspects the
        // results.
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Runs RemoteControlService on the command as TcpCommandReceiver hands it over, up to its end. */
    private void run(String command) throws Exception {
        // Builds and starts the service on the intent; get() returns the service instance, whose
        // stopSelf is then awaited.
        RemoteControlService service = Robolectric.buildService(RemoteControlService.class,
                new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND").putExtra("server_tcp_command_extra", command)).create().startCommand(0, 1).get();
        await(true, () -> shadowOf(service).isStoppedBySelf());
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the app's AlarmManager. It records scheduled alarms and fires them only when a
        // test calls fireAlarm.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
