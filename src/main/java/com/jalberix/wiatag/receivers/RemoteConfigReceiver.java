/*
 * Handles four remote-control actions, chosen by the intent action: apply a received
 * configuration, request the configuration, report remote-control state when the server signals a
 * different CRC, and set or clear the BLE identifier. Intents with any other action, or none, are
 * ignored.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.App;
import com.jalberix.wiatag.Constants;
import com.jalberix.wiatag.core.connection.ReportCallback;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.PushRegistry;
import com.jalberix.wiatag.util.RemoteConfig;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfigReceiver extends BroadcastReceiver {
    private Logger log = LoggerFactory.getLogger(RemoteConfigReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE")) {

                String config = intent.getStringExtra("key_remote_config_data");
                // The config string is passed on as received, including null when the extra is
                // missing.
                RemoteConfig.applyRemoteConfig(context, config);

            } else if (intent.getAction().equals("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE")) {

                RemoteConfig.getRemoteConfigJson(context);

            } else if (intent.getAction().equals("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT")) {

                // Reports the remote-control and chat flags and the connection config. The push
                // registration id is used only when Google Play services are available; otherwise
                // a default id built from Constants.keyFirst is sent.
                ServerReporter.sendRemoteControlState(context,
                        Boolean.valueOf(SettingsStore.getSetting(context, "enable_remote_control")),
                        Boolean.valueOf(SettingsStore.getSetting(context, "KEY_CHAT_IS_ENABLED")),
                        AppUtils.buildConnectionConfig(context),
                        AppUtils.isGooglePlayServicesAvailable(context) ? PushRegistry.getRegistrationId(context) : Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst),
                        null,
                        Constants.keyFirst);

            } else if (intent.getAction().equals("com.jalberix.wiatag.ACTION_REMOTE_BLE_RECEIVE")) {

                // A non-empty id is stored upper-cased with Locale.US and BLE is enabled; a null
                // or empty id clears the stored id and disables BLE.
                String bleId = intent.getStringExtra("new_ble_uuid");
                if (bleId != null && !bleId.isEmpty()) {
                    SettingsStore.setSetting(context, "ble_uuid", bleId.toUpperCase(Locale.US));
                    SettingsStore.setSetting(context, "use_ble", "true");
                } else {
                    // Set to empty so the confirmation text below can still be built: "abc" gives
                    // "id ABC set", and a cleared id gives "id  set".
                    bleId = "";
                    SettingsStore.setSetting(context, "ble_uuid", "");
                    SettingsStore.setSetting(context, "use_ble", "false");
                }

                // The confirmation is sent before applyBleSettings runs, using the settings just
                // written.
                ServerReporter.sendTextMessage(
                        context,
                        AppUtils.buildConnectionConfig(context),
                        AppUtils.buildConnectionParameters(context), "id " + bleId.toUpperCase(Locale.US) + " set",
                        new ReportCallback() {
                            // Both callback overrides only defer to the base class.
                            @Override protected void onComplete() {
                                super.onComplete();
                            }

                            @Override protected void onError(byte errorResult) {
                                super.onError(errorResult);
                            }
                        });

                ((App) context.getApplicationContext()).applyBleSettings();

            }

        }
    }
}
