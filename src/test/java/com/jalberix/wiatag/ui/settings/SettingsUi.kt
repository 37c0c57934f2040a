package com.jalberix.wiatag.ui.settings

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.MenuItem
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.TestSupport
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.util.model.UserModeEntity
import com.jalberix.wiatag.util.prefs.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.Closeable
import java.time.Duration

/**
 * Drives the settings screens as a user does: MainActivity started from the launcher with a bound
 * unit and two user modes, the home screen's settings button, then taps on the rows of each screen.
 */
class SettingsUi : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    private var started: ActivityController<MainActivity>? = null
    lateinit var router: Router

    operator fun get(key: String): String = SettingsStore.getSetting(app, key)
    operator fun set(key: String, value: String) = SettingsStore.setSetting(app, key, value)

    fun openSettings(): SettingsUi {
        set("unit_id", "350001")
        set("unit_password", "secret")
        SettingsStore.saveUserModes(app, listOf(UserModeEntity("Work", 1000), UserModeEntity("Travel", 2000)))
        set("user_mode", "0")
        SettingsStore.clearCurrentUserMode()
        started = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        router = MainActivity::class.java.getDeclaredField("router").let { it.isAccessible = true; it.get(started!!.get()) as Router }
        idle()
        top().view!!.findViewById<View>(ResourceIds.Id.settingsButton).performClick()
        idle()
        return this
    }

    fun top(): Controller = router.backstack.last().controller()
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun back() { started!!.get().onBackPressed(); idle() }

    /** The user grants what the permission request asked for. */
    fun grant(request: Intent) {
        TestSupport.grantRequest(started!!.get(), request)
        idle()
    }

    private fun rows(): List<View> {
        val list = top().view!!.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 30000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun titles(): List<String> = rows().map { it.findViewById<TextView>(R.id.title).text.toString() }
    /** The n-th row with this title (a section title often repeats the title of the row below it). */
    fun row(title: String, n: Int = 0): View = rows().filter { it.findViewById<TextView>(R.id.title).text.toString() == title }[n]
    fun row(title: Int, n: Int = 0) = row(str(title), n)
    fun tap(title: String, n: Int = 0) { row(title, n).performClick(); idle() }
    fun tap(title: Int, n: Int = 0) = tap(str(title), n)
    fun summary(title: String): String = row(title).findViewById<TextView>(R.id.summary).text.toString()
    fun summary(title: Int) = summary(str(title))
    fun checked(title: String, n: Int = 0): Boolean = row(title, n).findViewById<SwitchCompat>(R.id.switch_item).isChecked
    fun checked(title: Int, n: Int = 0) = checked(str(title), n)

    /** Opens the settings of the current user mode ("Work") as the user does: user modes, Edit. */
    fun openMode(): SettingsUi {
        openSettings()
        tap(R.string.user_modes)
        choose("Work", str(R.string.edit), menu = true)
        return this
    }

    /** The value the other user mode ("Travel") holds for key, read by making it current for a moment. */
    fun inOtherMode(key: String): String {
        val current = this["user_mode"]
        this["user_mode"] = "1"
        SettingsStore.clearCurrentUserMode()
        val value = this[key]
        this["user_mode"] = current
        SettingsStore.clearCurrentUserMode()
        return value
    }

    /** Taps a list row (or, with menu, the overflow icon of a menu row): the popup's list. */
    private fun popup(title: String, menu: Boolean): ListView {
        if (menu) row(title).findViewById<View>(R.id.menu).performClick() else row(title).performClick()
        idle()
        return find<ListView>(shadowOf(app).latestPopupWindow.contentView)!!
    }

    private fun entries(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
    fun entries(title: String, menu: Boolean = false) = entries(popup(title, menu))

    fun choose(title: String, entry: String, menu: Boolean = false) {
        val list = popup(title, menu)
        list.performItemClick(null, entries(list).indexOf(entry), 0)
        idle()
    }

    fun choose(title: Int, entry: String, menu: Boolean = false) = choose(str(title), entry, menu)

    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    /** Types into the edit dialog on screen and presses its OK button. */
    fun type(text: String) {
        find<EditText>(dialog.window!!.decorView)!!.setText(text)
        ok()
    }

    fun ok() { (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    fun click(id: Int) { dialog.findViewById<View>(id).performClick(); idle() }

    fun <V : View> find(type: Class<V>, root: View): V? = if (type.isInstance(root)) type.cast(root)
        else (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    inline fun <reified V : View> find(root: View): V? = find(V::class.java, root)

    /** Runs the main looper until the condition holds, for work done on other threads. */
    fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    override fun close() {
        started?.close()
    }
}
