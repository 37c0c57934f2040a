package com.jalberix.wiatag.ui.login

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.a.a.d
import com.a.a.i
import com.google.a.m
import com.google.a.o
import com.jalberix.chat.hideKeyboard
import com.jalberix.utils.ifNotNull
import com.jalberix.wiatag.Constants
import com.jalberix.wiatag.ui.dashboard.HomeController
import com.jalberix.wiatag.ui.settings.admin.UnitSettingsScreen
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * Returns early when the receiver is null or f() yields null, so nothing below runs without an
 * activity.
 */
fun d?.navigateAfterLogin() {
    val activity = this?.f() ?: return
    this ?: return

    activity.hideKeyboard()

    // A pending UnitSettingsScreen.command takes priority over both home and mode selection.
    if (a().d(UnitSettingsScreen.command) != null) {
        a().b(UnitSettingsScreen.command)
    } else {
        // A stored "user_mode" of "-1" sends the user to mode selection instead of the home
        // screen.
        if (SettingsStore.getSetting(activity, "user_mode") != "-1") {
            a().c(i.a(HomeController()))
        } else {
            ModeSelectController.loadSettingsAsync(activity, a())
        }
    }
}

/**
 * Null receivers and parse failures both give null; exceptions are printed, never rethrown.
 */
fun String?.getQueryParameter2(key: String): String? {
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
    return !Constants.keySecond.isNullOrBlank()
}

fun hasDefaultServer(): Boolean {
    return "203.0.113.10".isNotBlank() && "20963".isNotBlank()
}

fun shouldHideServer(): Boolean = true

fun getServerHost(): String? {
    var server: String? = null
    ifNotNull(parseServerConfig()) {
        server = it.b("server").c()
    }
    return server
}

fun getServerPort(): Int? {
    var port: Int? = null
    ifNotNull(parseServerConfig()) {
        port = it.b("port").f()
    }
    return port
}

// Returns the first object of the JSON array in the custom server config, if any
private fun parseServerConfig(): m? {
    @Suppress("DEPRECATION")
    val jsonElement = o().a(Constants.keySecond)
    return if (jsonElement.h() && jsonElement.m().a() > 0) {
        jsonElement.m().a(0).l()
    } else null
}
