/*
 * Registers the app's broadcast receivers at runtime on a given Context, each with an IntentFilter
 * naming the actions it handles. Each helper constructs a new receiver, so repeated calls add more
 * registrations. Only the power receiver is stored, on the App object, so that
 * unregisterPowerReceiver and reinstallPowerReceiver can remove it and register it again.
 */
package com.jalberix.wiatag

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import com.jalberix.utils.ifNotNull
import com.jalberix.wiatag.core.connection.ConnectionReceiver
import com.jalberix.wiatag.receivers.ChatMessagesReceiver
import com.jalberix.wiatag.receivers.GarminBroadcastReceiver
import com.jalberix.wiatag.receivers.LowOkayBatteryLevelReceiver
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.receivers.ProviderChangeReceiver
import com.jalberix.wiatag.receivers.RegisterMessagesReceiver
import com.jalberix.wiatag.receivers.RemoteConfigReceiver
import com.jalberix.wiatag.receivers.ServiceErrorsReceiver
import com.jalberix.wiatag.receivers.ServiceStateManagement
import com.jalberix.wiatag.receivers.TcpCommandReceiver
import com.jalberix.wiatag.receivers.TcpReceiver
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.SettingsStore

object ReceiverRegistrar {

@JvmStatic
fun registerAll(context: Context) {
    registerTcpCommandReceiver(context)
    registerChatMessagesReceiver(context)
    registerTcpCheckReceiver(context)
    registerRegisterMessagesReceiver(context)
    registerPowerReceiver(context)
    registerLowBatteryReceiver(context)
    registerServiceStateReceiver(context)
    registerServiceErrorsReceiver(context)
    registerRemoteConfigReceiver(context)
    registerGarminReceiver(context)
    registerProviderChangeReceiver(context)
    registerConnectionReceiver(context)
}

@JvmStatic
fun registerConnectionReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.CONNECTION")
    context.registerReceiver(ConnectionReceiver(), filter)
}

private fun registerTcpCommandReceiver(context: Context) {
    context.registerReceiver(TcpCommandReceiver(), IntentFilter("com.jalberix.wiatag.NEW_TCP_COMMAND"))
}

private fun registerChatMessagesReceiver(context: Context) {
    context.registerReceiver(ChatMessagesReceiver(), IntentFilter("com.jalberix.wiatag.CHAT_MESSAGE_ACTION"))
}

private fun registerRegisterMessagesReceiver(context: Context) {
    // This action uses a different prefix from the com.jalberix.wiatag ones, so senders must use
    // this exact string.
    context.registerReceiver(RegisterMessagesReceiver(), IntentFilter("com.gammagps.gammatag.REGISTER_MESSAGES"))
}

private fun registerTcpCheckReceiver(context: Context) {
    // One TcpReceiver gets both the check request and the schedule-next request, so it must tell
    // them apart by the intent's action.
    context.registerReceiver(TcpReceiver(), IntentFilter().apply {
        addAction("com.jalberix.wiatag.ACTION_CHECK_TCP_COMMANDS")
        addAction("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK")
    })
}

/**
 * Nothing is registered for a null context, or unless the stored work_while_charging value equals
 * "true" ignoring case; any other value leaves the receiver off.
 */
@JvmStatic
fun registerPowerReceiver(context: Context?) {
    if (context != null) {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        if (SettingsStore.getSetting(context, "work_while_charging").toBoolean()) {
            (context.applicationContext as App).let {
                // Reuses the stored instance when there is one, so unregisterPowerReceiver can
                // later remove the same object registered here.
                if (it.powerConnectionReceiver == null) it.powerConnectionReceiver = PowerConnectionReceiver()
                context.registerReceiver(it.powerConnectionReceiver, filter)
            }
        }
    }
}

/**
 * Acts only when a receiver is stored, and clearing the field afterwards makes the next
 * registration create a new one. Android requires unregistering through the same context that
 * registered the receiver.
 */
@JvmStatic
fun unregisterPowerReceiver(context: Context?) {
    if (context != null) {
        (context.applicationContext as App).let { app ->
            ifNotNull(app.powerConnectionReceiver) { context.unregisterReceiver(app.powerConnectionReceiver); app.powerConnectionReceiver = null }
        }
    }
}

private fun registerLowBatteryReceiver(context: Context) {
    context.registerReceiver(LowOkayBatteryLevelReceiver(), IntentFilter().apply {
        addAction(Intent.ACTION_BATTERY_LOW)
        addAction(Intent.ACTION_BATTERY_OKAY)
    })
}

private fun registerServiceStateReceiver(context: Context) {
    context.registerReceiver(ServiceStateManagement(), IntentFilter().apply {
        addAction("com.gammagps.gammatag.START_SERVICE")
        addAction("com.gammagps.gammatag.STOP_SERVICE")
    })
}

private fun registerServiceErrorsReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.BG_ERROR")
    context.registerReceiver(ServiceErrorsReceiver(), filter)
}

private fun registerRemoteConfigReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.REMOTE_CONFIG_RECEIVE")
    filter.addAction("com.jalberix.wiatag.ACTION_REQUEST_CONFIG_RECEIVE")
    filter.addAction("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT")
    filter.addAction("com.jalberix.wiatag.ACTION_REMOTE_BLE_RECEIVE")
    context.registerReceiver(RemoteConfigReceiver(), filter)
}

private fun registerGarminReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction("com.jalberix.wiatag.ACTION_GARMIN_COMMAND_RECEIVE")
    context.registerReceiver(GarminBroadcastReceiver(), filter)
}

private fun registerProviderChangeReceiver(context: Context) {
    val filter = IntentFilter()
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
    // An intent with no categories still matches, since a filter only needs to contain every
    // category the intent carries.
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    context.registerReceiver(ProviderChangeReceiver(), filter)
}

/**
 * Order matters: unregistering first clears the stored field, so the last step builds a new
 * PowerConnectionReceiver and reads work_while_charging again. In between,
 * AppUtils.setComponentEnabled is called with false for that receiver class.
 */
@JvmStatic
fun reinstallPowerReceiver(context: Context) {
    unregisterPowerReceiver(context)
    AppUtils.setComponentEnabled(context, PowerConnectionReceiver::class.java, false)
    registerPowerReceiver(context)
}
}
