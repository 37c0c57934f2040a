package com.jalberix.wiatag.ui.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.jalberix.wiatag.TestSupport
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.util.prefs.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.TrackingServer
import java.time.Duration

/** Shared steps of the login and accounts tests: the app started as the launcher starts it, the stand-in, waits. */
object LoginRig {
    val app get() = RuntimeEnvironment.getApplication()

    fun setting(name: String): String = SettingsStore.getSetting(app, name)

    fun set(name: String, value: String) = SettingsStore.setSetting(app, name, value)

    /** Clears the statics and starts the tracking server stand-in with unit1/pw1, the app pointed at it. */
    fun startServer(): TrackingServer {
        TestSupport.resetStatics()
        val server = TrackingServer(0, mapOf("unit1" to "pw1")).start()
        System.setProperty("tracker.server", "127.0.0.1:" + server.port)
        return server
    }

    /** Stops the stand-in and drops the addresses set for it. */
    fun stop(server: TrackingServer) {
        server.close()
        System.clearProperty("tracker.server")
        System.clearProperty("hosting.api.url")
    }

    /** The launcher intent from the manifest (or the given one) started on MainActivity, in App. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (main looper and clock running) until the latest toast shows the string. */
    fun waitToast(res: Int) = app.getString(res).let { text -> waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text } }

    /** Runs the main looper and its clock until the condition holds; fails after 30 s. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun router(activity: MainActivity): Router =
        MainActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(activity) as Router

    fun top(activity: MainActivity): Controller? = router(activity).backstack.lastOrNull()?.controller()

    /** Waits until the top screen is of the given class and has its view. */
    fun <T : Controller> waitTop(activity: MainActivity, type: Class<T>): T {
        waitFor(type.simpleName) { type.isInstance(top(activity)) && top(activity)!!.view != null }
        return type.cast(top(activity))
    }

    fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()

    fun type(root: View, id: Int, text: String) = root.findViewById<TextView>(id).setText(text)

    /** The texts (or hints of empty fields) of the shown text views, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(if (view.text.isEmpty()) "[${view.hint ?: ""}]" else view.text.toString()).filter { it != "[]" }
        else -> emptyList()
    }
}
