/*
 * Checks the app's broadcast receivers on Robolectric. One test checks which receiver each action
 * reaches. The others check what boot, schedules, the charger, the battery, provider changes,
 * other apps, background errors, chat messages, server requests and Garmin commands lead to. Each
 * test sends intents and inspects service starts and stops, broadcasts, stored settings and rows,
 * notifications, scheduled alarms or records on the test server. The default time zone is moved
 * before each test and restored after it, because the schedule windows reach from an hour before
 * to two hours after now.
 */
package com.jalberix.wiatag.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.gammagps.gammatag.R;
import com.garmin.fmi.FmiClient;
import com.jalberix.wiatag.ReceiverRegistrar;
import com.jalberix.wiatag.WiaTagServiceImpl;
import com.jalberix.wiatag.core.connection.ConnectionReceiver;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.LocationUtils;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.model.ScheduleEntity;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.TrackingServer;

public class OutsideReceiversJobsTest extends OutsideTestBase {
    /**
     * Holds the default zone so restoreZone can put it back; TimeZone.setDefault changes it for
     * the whole JVM.
     */
    private TimeZone zone;

    /** Local time is put near noon, so that schedule windows of an hour or two around now stay inside today. */
    @Before
    public void noonZone() {
        zone = TimeZone.getDefault();
        // Current UTC hour, 0 to 23, taken from epoch milliseconds.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // An offset of 12 minus the UTC hour makes the local hour 12. At 20:xx UTC the zone
        // becomes GMT-8, and at 03:xx it becomes GMT+9. %+d always writes the sign, so noon UTC
        // gives "GMT+0".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void outside1_appStartRegistersEachReceiverForItsActions() {
        // Each action is paired with the one receiver class that must be registered for it;
        // TcpReceiver serves both the check action and the next-check action.
        Object[][] expected = {
                {"com.jalberix.wiatag.NEW_TCP_COMMAND", TcpCommandReceiver.class},
                {"com.jalberix.wiatag.CHAT_MESSAGE_ACTION", ChatMessagesReceiver.class},
                {"com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS", TcpReceiver.class},
                {"com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK", TcpReceiver.class},
                {"com.gammagps.gammatag.REGISTER_MESSAGES", RegisterMessagesReceiver.class},
                {Intent.ACTION_BATTERY_OKAY, LowOkayBatteryLevelReceiver.class},
                {"com.gammagps.gammatag.STOP_SERVICE", ServiceStateManagement.class},
                {"com.jalberix.wiatag.BG_ERROR", ServiceErrorsReceiver.class},
                {"com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT", RemoteConfigReceiver.class},
                {"com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE", GarminBroadcastReceiver.class},
                {LocationManager.PROVIDERS_CHANGED_ACTION, ProviderChangeReceiver.class},
                {"com.jalberix.wiatag.CONNECTION", ConnectionReceiver.class}};
        for (Object[] action : expected) {
            List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent((String) action[0]));
            // The action is the failure message, so a wrong count names the action that failed.
            assertEquals(action[0].toString(), 1, receivers.size());
            assertEquals(action[1], receivers.get(0).getClass());
        }
        // the charger receiver only while tracking follows the charger
        assertNull(app.powerConnectionReceiver);
    }

    @Test
    public void outside2_bootStartsTrackingInsideASchedule() {
        // The window runs from an hour ago to an hour ahead on today's bit, so boot falls inside
        // it.
        saveSchedule(-60, 60, today());
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot inside the window must start the tracking service and also send a broadcast
        // addressed to ScheduleReceiver.
        assertNotNull(next(WiaTagServiceImpl.class, false));
        assertNotNull(lastBroadcastTo(ScheduleReceiver.class));
    }

    @Test
    public void outside3_scheduleStopsTrackingAtItsEndEdge() {
        set("work_by_schedule", "true");
        Calendar end = saveSchedule(-60, 60, today());
        send(new Intent(app, ScheduleReceiver.class).setAction("action_schedule_start"));
        assertNotNull(next(WiaTagServiceImpl.class, false));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm edge = alarms.peekNextScheduledAlarm();
        // Inside the window, the next armed edge is the window's end, equal to the millisecond
        // that saveSchedule returned.
        assertEquals(end.getTimeInMillis(), edge.getTriggerAtMs());
        // Firing the end edge and idling must lead to a stop of the tracking service.
        alarms.fireAlarm(edge);
        idle();
        assertNotNull(next(WiaTagServiceImpl.class, true));
    }

    @Test
    public void scheduleRules() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // a window on another week day: boot starts nothing
        saveSchedule(-60, 60, today() == 64 ? 1 : today() << 1);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(next(WiaTagServiceImpl.class, false));

        // outside the window the next edge is its start
        set("work_by_schedule", "true");
        // The window opens 60 minutes from now and closes at 120, so one hour less than the
        // returned end is its start.
        long start = saveSchedule(60, 120, today()).getTimeInMillis() - 3600000;
        AppUtils.sendScheduleBroadcast(app);
        idle();
        ShadowAlarmManager.ScheduledAlarm edge = alarms.peekNextScheduledAlarm();
        assertEquals(start, edge.getTriggerAtMs());
        assertEquals("action_schedule_start", shadowOf(edge.operation).getSavedIntent().getAction());

        // scheduled work turned off: the armed edge is cancelled
        set("work_by_schedule", "false");
        AppUtils.sendScheduleBroadcast(app);
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void outside4_chargerStartsAndStopsTracking() {
        set("work_while_charging", "true");
        ReceiverRegistrar.registerPowerReceiver(app);
        // reinstalled after the setting changed, it is registered again (the disabled manifest entry gets nothing on a device)
        ReceiverRegistrar.reinstallPowerReceiver(app);
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The receiver kept in app.powerConnectionReceiver must be among those registered for
        // ACTION_POWER_CONNECTED.
        assertTrue(app.powerConnectionReceiver != null && receivers.contains(app.powerConnectionReceiver));
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNotNull(next(WiaTagServiceImpl.class, false));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNotNull(next(WiaTagServiceImpl.class, true));
    }

    @Test
    public void outside5_lowBatteryTurnsPowerSaveOnAndOkayOff() throws Exception {
        set("power_save_mode_at_low_battery", "true");
        set("enable_power_save_mode", "false");
        // The service is marked as running, so turning power saving on is expected to produce both
        // a stop and a start of it.
        setRunning(true);
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals("true", get("enable_power_save_mode"));
        assertNotNull(next(WiaTagServiceImpl.class, true));
        assertNotNull(next(WiaTagServiceImpl.class, false));
        assertNotNull(lastBroadcast("action_update_service_status"));

        // Per the table in outside1, ACTION_BATTERY_OKAY reaches LowOkayBatteryLevelReceiver,
        // which turns power saving back off.
        send(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals("false", get("enable_power_save_mode"));
    }

    @Test
    public void outside6_providerChangeStoresTheProviderState() throws Exception {
        set("send_location_service_status", "true");
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        flushDatabase();
        List<LocationEntity> rows = LocationDatabase.getInstance(app).queryUnsentLocations(-1);
        assertEquals(1, rows.size());
        // Parameters are stored as a JSON array of objects with n and v keys. Here the first entry
        // is "ls", and its value must equal the current provider flags.
        JSONObject param = new org.json.JSONArray(rows.get(0).getParamsJson()).getJSONObject(0);
        assertEquals("ls", param.getString("n"));
        assertEquals(LocationUtils.getProviderFlags(app), param.getInt("v"));
    }

    @Test
    public void outside7_anotherAppStoresAMessage() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(53.9);
        fix.setLongitude(27.56);
        // The parameters JSON, the device time and the position travel as extras.
        send(new Intent("com.gammagps.gammatag.REGISTER_MESSAGES")
                .putExtra("message_params_key", "[{\"t\":1,\"n\":\"door\",\"v\":\"open\"}]")
                .putExtra("message_time_key", 1700000000000L)
                .putExtra("message_position_key", fix));
        // neither parameters nor a position: nothing is stored
        send(new Intent("com.gammagps.gammatag.REGISTER_MESSAGES").putExtra("message_params_key", ""));
        flushDatabase();
        List<LocationEntity> rows = LocationDatabase.getInstance(app).queryUnsentLocations(-1);
        // Only the first broadcast stored a row, keeping the given device time and position.
        assertEquals(1, rows.size());
        assertEquals("open", rows.get(0).getTextParameter("door"));
        assertEquals(1700000000000L, rows.get(0).getDeviceTime());
        assertEquals(53.9, rows.get(0).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void outside8_anotherAppStartsAndStopsTracking() {
        send(new Intent("com.gammagps.gammatag.START_SERVICE"));
        assertNotNull(next(WiaTagServiceImpl.class, false));
        send(new Intent("com.gammagps.gammatag.STOP_SERVICE"));
        assertNotNull(next(WiaTagServiceImpl.class, true));
    }

    @Test
    public void outside9_backgroundErrorsShowAndClearTheNotification() {
        set("notification_connection_error", "true");
        set("notification_invalid_credentials", "true");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(new Intent("com.jalberix.wiatag.BG_ERROR").putExtra("bg_connection_error", 1));
        assertEquals("true", get("failed_send_attempt"));
        // Id 99 is shared by the error notifications. The credentials error replaces the
        // connection error's text, and connection error 0 cancels the notification and sets
        // failed_send_attempt back to "false".
        assertEquals(app.getString(R.string.failed_to_connect), text(shadowOf(notifications).getNotification(99)));
        // The notification's channel id must name a channel registered with the
        // NotificationManager.
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getNotification(99).getChannelId()));
        send(new Intent("com.jalberix.wiatag.BG_ERROR").putExtra("bg_credentials_error", 2));
        assertEquals(app.getString(R.string.incorrect_password), text(shadowOf(notifications).getNotification(99)));
        send(new Intent("com.jalberix.wiatag.BG_ERROR").putExtra("bg_connection_error", 0));
        assertEquals("false", get("failed_send_attempt"));
        assertNull(shadowOf(notifications).getNotification(99));
    }

    @Test
    public void outside10_chatMessageIsNotified() {
        LocationEntity message = new LocationEntity(null, System.currentTimeMillis(), -1, null, null, -1, -1, null);
        // These are the same flags that the remote-control chat test expects on a stored chat row.
        message.setFlags(256 | 16 | 1);
        message.addTextParameter("text", "hello");
        LocationDatabase.getInstance(app).insertLocation(message);
        send(new Intent("com.jalberix.wiatag.CHAT_MESSAGE_ACTION").putExtra("chat_location_entity_id", message.getId()));

        // The chat notification uses id 183, apart from 99, so the error notification below leaves
        // it in place.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(183);
        assertEquals("hello", text(notification));
        assertEquals(1, app.getSharedPreferences("unread_chat_shared_prefs", 0).getInt("key_unread_chat_messages_count", 0));
        // a later error notification neither opens the chat nor takes the chat's away
        set("notification_connection_error", "true");
        send(new Intent("com.jalberix.wiatag.BG_ERROR").putExtra("bg_connection_error", 1));
        Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
        // The error notification's intent has no root_controller_extra (the default -1 comes
        // back), while the chat notification's intent carries 1.
        assertEquals(-1, shadowOf(error.contentIntent).getSavedIntent().getIntExtra("root_controller_extra", -1));
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("root_controller_extra", -1));
    }

    @Test
    public void outside13_serverRequestsApplyUploadAndResend() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        set("enable_remote_control", "true");
        send(new Intent("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE").putExtra("key_remote_config_data", "{\"data_collection_mode\":1}"));
        assertEquals("1", get("data_collection_mode"));

        send(new Intent("com.jalberix.wiatag.ACTION_REMOTE_BLE_RECEIVE").putExtra("new_ble_uuid", "ab12"));
        // The BLE id is stored upper-cased, use_ble is switched on, and a record with text "id
        // AB12 set" must then reach the server.
        assertEquals("AB12", get("ble_uuid"));
        assertEquals("true", get("use_ble"));
        await(false, () -> hasParam("text", "id AB12 set"));

        send(new Intent("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE"));
        // Any value of the config parameter is accepted, since hasParam with a null value matches
        // by name alone.
        await(false, () -> hasParam("config", null));

        send(new Intent("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT"));
        // A differing CRC must lead to a remote state on the server for the unit, with the app's
        // package name as login.
        await(false, () -> server.getRemoteState(UNIT) != null);
        assertEquals(app.getPackageName(), server.getRemoteState(UNIT).login);
    }

    @Test
    public void outside14_garminCommandReachesTheDevice() throws Exception {
        send(new Intent("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE").putExtra("key_garmin_command", "stop at depot"));
        runStarted(GarminService.class);
        // The client opened as "fmi0" is the one whose sent commands are inspected.
        FmiClient client = FmiClient.open(app, "fmi0");
        await(false, () -> !client.getSent().isEmpty());
        Object command = client.getSent().get(client.getSent().size() - 1);
        // The command text is read from a declared field named command; setAccessible lets the
        // test read it whatever its access modifier.
        Field text = command.getClass().getDeclaredField("command");
        text.setAccessible(true);
        assertEquals("stop at depot", text.get(command));
    }

    private boolean hasParam(String name, String value) {
        for (TrackingServer.Record record : server.getRecords(UNIT)) {
            // A null value matches a record by parameter name alone; otherwise the stored value
            // must be equal.
            if (record.params.containsKey(name) && (value == null || value.equals(record.params.get(name)))) return true;
        }
        return false;
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, so the assertion
        // fails with a message.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Intent lastBroadcastTo(Class<?> receiver) {
        Intent found = null;
        // Scans every recorded broadcast and keeps the last one addressed explicitly to the
        // receiver class; the result is null if there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) found = intent;
        }
        return found;
    }

    /** Today's bit in the schedule's week days (bit 0 Monday .. bit 6 Sunday). */
    private static int today() {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 modulo 7 maps Monday (2) to 0,
        // Saturday (7) to 5 and Sunday (1) to 6, so the result is one of the bits 1 through 64.
        return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Stores one schedule from now+fromMinutes to now+toMinutes on the days given; returns its end. */
    private Calendar saveSchedule(int fromMinutes, int toMinutes, int days) {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // Truncated to the whole minute so the HH:mm strings and the returned end agree exactly:
        // 10:15:42 becomes 10:15:00.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(minute + toMinutes * 60000L);
        // With -60 and 60 at 12:15 this gives "11:15-13:15"; the noon zone keeps both ends on
        // today's date.
        String time = hhmm.format(minute + fromMinutes * 60000L) + "-" + hhmm.format(end.getTime());
        // Saves a list holding only this schedule, on the given day bits.
        SettingsStore.saveSchedules(app, Collections.singletonList(new ScheduleEntity(time, days, 0)));
        return end;
    }
}
