package com.jalberix.wiatag.ui.login

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalberix.chat.hideKeyboard
import com.jalberix.utils.ifNotNull
import com.jalberix.wiatag.Constants
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.settings.admin.UnitSettingsScreen
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * Returns early when the receiver is null or getActivity() yields null, so nothing below runs
 * without an activity.
 */
fun Controller?.navigateAfterLogin() {
    val activity = this?.getActivity() ?: return
    this ?: return

    activity.hideKeyboard()

    // A pending UnitSettingsScreen.TAG takes priority over both home and mode selection.
    if (getRouter().getControllerWithTag(UnitSettingsScreen.TAG) != null) {
        getRouter().popToTag(UnitSettingsScreen.TAG)
    } else {
        // A stored "user_mode" of "-1" sends the user to mode selection instead of the home
        // screen.
        if (SettingsStore.getSetting(activity, "user_mode") != "-1") {
            getRouter().setRoot(RouterTransaction.with(HomeController()))
        } else {
            ModeSelectController.loadSettingsAsync(activity, getRouter())
        }
    }
}

/**
 * Null receivers and parse failures both give null; exceptions are printed, never rethrown.
 */
fun String?.getQueryParameter(key: String): String? {
    this ?: return null
    return try {
        val uri = Uri.parse(this)
        uri.getQueryParameter(key)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun Activity.finishDelayed() {
    // The Handler binds to the calling thread's looper, so finish() runs about 5 ms later on that
    // thread.
    Handler().postDelayed({
        finish()
    }, 5)
}

fun <T : Activity> T?.runOnMainThread(f: (activity: T) -> Unit) {
    ifNotNull(this) {
        // Runs f inline on the main thread, otherwise posts it; a null receiver means f never
        // runs.
        if (Looper.myLooper() == Looper.getMainLooper())
            f(it)
        else
            it.runOnUiThread {
                f(it)
            }
    }
}

fun showProgressDialog(activity: Activity, messageRes: Int): Dialog {
    val dialog = ProgressDialog(activity)
    dialog.setMessage(activity.getString(messageRes))
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    return dialog
}

fun hasCustomServer(): Boolean {
    @Suppress("DEPRECATION")
    return !Constants.customServerConfig.isNullOrBlank()
}

fun hasDefaultServer(): Boolean {
    return "203.0.113.10".isNotBlank() && "20963".isNotBlank()
}

fun shouldHideServer(): Boolean = true

/**
 * The tracking server's fixed address, 203.0.113.10:20963. The system property "tracker.server"
 * ("host:port") points a run at another server, such as a stand-in on this machine.
 */
private fun fixedServer(): String = System.getProperty("tracker.server", "203.0.113.10:20963")

fun fixedServerHost(): String = fixedServer().substringBeforeLast(':')

fun fixedServerPort(): String = fixedServer().substringAfterLast(':')

fun getServerHost(): String? {
    var server: String? = null
    ifNotNull(parseServerConfig()) {
        server = it.get("server").getAsString()
    }
    return server
}

fun getServerPort(): Int? {
    var port: Int? = null
    ifNotNull(parseServerConfig()) {
        port = it.get("port").getAsInt()
    }
    return port
}

// Returns the first object of the JSON array in the custom server config, if any
private fun parseServerConfig(): JsonObject? {
    @Suppress("DEPRECATION")
    val jsonElement = JsonParser().parse(Constants.customServerConfig)
    return if (jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() > 0) {
        jsonElement.getAsJsonArray().get(0).getAsJsonObject()
    } else null
}
