package com.jalberix.wiatag.core.remote_control;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.gammagps.gammatag.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wiatag.core.connection.ConnectionSettings;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes one remote command and hands it to the receiver that waits for it.
 *
 * Started with action NEW_TCP_COMMAND (extra "server_tcp_command_extra": the text that the server pushed as
 * 0xFF text 0x00) or NEW_FIREBASE_COMMAND (extra "firebase_command_extra": the push's "p" member as JSON text;
 * a push without it only says that a command waits, so the server is checked with TcpService and the
 * command arrives as NEW_TCP_COMMAND). Both carry "key_auth_data" (ConnectionSettings).
 *
 * Command text, the same on both paths: one JSON object {"cmd": name, "arg": argument}.
 *   {"cmd":"chat","arg":"text"}        incoming chat message: stored as a chat row (flags 256 incoming | 16 chat
 *                                      | 1 nothing to upload, text parameter "text"), then CHAT_MESSAGE_ACTION
 *                                      with "chat_location_entity_id"
 *   {"cmd":"config","arg":{...}}       config to apply: REMOTE_CONFIG_RECEIVE with "key_remote_config_data"
 *                                      (the object as JSON text; a string arg is passed as it is)
 *   {"cmd":"get_config"}               config request: ACTION_REQUEST_CONFIG_RECEIVE
 *   {"cmd":"ble","arg":"uuid"}         new BLE id ("" clears it): ACTION_REMOTE_BLE_RECEIVE with "new_ble_uuid"
 *   {"cmd":"garmin","arg":"text"}      command for the Garmin device: ACTION_GARMIN_COMMAND_RECEIVE with
 *                                      "key_garmin_command"
 * "chat" runs while the chat is enabled (KEY_CHAT_IS_ENABLED), the others while remote control is enabled
 * (enable_remote_control). Malformed text and unknown names are logged and dropped.
 */
public class RemoteControlService extends IntentService {
    private static Logger log = LoggerFactory.getLogger(RemoteControlService.class.getSimpleName());

    private static final int NOTIFICATION_ID = 184;

    public RemoteControlService() {
        super("RemoteControlService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundCompat(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String command = "com.jalberix.wiatag.NEW_TCP_COMMAND".equals(intent.getAction())
                ? intent.getStringExtra("server_tcp_command_extra")
                : intent.getStringExtra("firebase_command_extra");
        if (command == null) {
            Intent check = new Intent(this, TcpService.class);
            check.putExtra("auth_data_key", (ConnectionSettings) intent.getParcelableExtra("key_auth_data"));
            startService(check);
            return;
        }

        String name;
        JsonElement arg;
        try {
            JsonObject json = new JsonParser().parse(command).getAsJsonObject();
            name = json.has("cmd") ? json.get("cmd").getAsString() : "";
            arg = json.get("arg");
        } catch (RuntimeException e) {
            log.warn("Malformed remote command: " + command);
            return;
        }
        String text = arg == null || arg.isJsonNull() ? "" : arg.isJsonPrimitive() ? arg.getAsString() : arg.toString();

        if ("chat".equals(name)) {
            if (Boolean.valueOf(SettingsStore.getSetting(this, "KEY_CHAT_IS_ENABLED"))) {
                receiveChatMessage(text);
            }
            return;
        }
        if (!Boolean.valueOf(SettingsStore.getSetting(this, "enable_remote_control"))) {
            return;
        }
        if ("config".equals(name)) {
            sendBroadcast(new Intent("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE").putExtra("key_remote_config_data", text));
        } else if ("get_config".equals(name)) {
            sendBroadcast(new Intent("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE"));
        } else if ("ble".equals(name)) {
            sendBroadcast(new Intent("com.jalberix.wiatag.ACTION_REMOTE_BLE_RECEIVE").putExtra("new_ble_uuid", text));
        } else if ("garmin".equals(name)) {
            sendBroadcast(new Intent("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE").putExtra("key_garmin_command", text));
        } else {
            log.warn("Unknown remote command: " + command);
        }
    }

    private void receiveChatMessage(String text) {
        LocationEntity entity = new LocationEntity(null, System.currentTimeMillis(), -1, null, null, -1, -1, null);
        entity.setFlags(256 | 16 | 1);
        entity.addTextParameter("text", text);
        LocationDatabase.getInstance(this).insertLocation(entity);

        Intent intent = new Intent("com.jalberix.wiatag.CHAT_MESSAGE_ACTION");
        intent.putExtra("chat_location_entity_id", entity.getId());
        sendBroadcast(intent);
    }

    /**
     * Both services are started with BaseReceiver.startServiceCompat, a foreground start on O and later, so
     * there they show a notification while they work.
     */
    static void startForegroundCompat(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("remote_control",
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "remote_control")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(service.getString(R.string.app_name))
                    .build());
        }
    }
}
