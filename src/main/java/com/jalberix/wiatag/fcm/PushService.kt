package com.jalberix.wiatag.fcm

import android.content.ComponentName
import android.content.Intent

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.jalberix.wiatag.core.remote_control.RemoteControlService
import com.jalberix.wiatag.core.util.BaseReceiver
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushRegistry
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * Handles push messages and token refreshes. Commands go to RemoteControlService only while remote
 * control or chat is enabled.
 */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // This broadcast goes out for every message, before the settings check, so it fires even
        // when both features are off.
        sendBroadcast(Intent(this, RestoreRunningServiceReceiver::class.java))

        if (SettingsStore.getSetting(this, "enable_remote_control")!!.toBoolean()
                || SettingsStore.getSetting(this, "KEY_CHAT_IS_ENABLED")!!.toBoolean()) {
            val intent = Intent("com.jalberix.wiatag.NEW_FIREBASE_COMMAND")
                    .setComponent(ComponentName(packageName, RemoteControlService::class.java.name))
            intent.putExtra("key_auth_data", AppUtils.buildConnectionConfig(this))
            intent.putExtra("key_positional_data", AppUtils.buildConnectionParameters(this))

            val data = message.data
            if (data != null && data.isNotEmpty()) {
                // A missing "msg" key becomes the text "null", which parses to JsonNull and adds
                // no extra. Malformed JSON makes parse throw.
                val messageToCommand = data["msg"].toString()
                val jsonObject = JsonParser().parse(messageToCommand)
                if (jsonObject.isJsonObject && jsonObject.asJsonObject.has("p")) {
                    // The "p" member is written back as JSON text, so a string value keeps its
                    // quotes.
                    intent.putExtra("firebase_command_extra", jsonObject.asJsonObject.get("p").toString())
                }
            }
            // The service is started even when no command extra was attached.
            BaseReceiver.startServiceCompat(this, intent)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FirebaseApp.getInstance()

        // The new token is stored after the superclass call.
        PushRegistry.saveRegistrationId(this, token)
    }
}
