/*
 * Drives the home screen's settings menu and the global settings screens end to end under
 * Robolectric through a SettingsUi helper, checking both the stored preference values and the next
 * screen or started activity after each action. A TrackingServer is started per test instance with
 * two unit ids, and setUp points the stored server host and port at it so that actions sending
 * state can be awaited with until. Static app state is reset before each test and debug logging is
 * restored after it, because tests change singletons such as DebugLog and LocationDatabase.
 */
package com.jalberix.wiatag.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.TestSupport
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationDatabase
import com.jalberix.wiatag.core.lbs.DebugLog
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.datacollection.UserModesScreen
import com.jalberix.wiatag.ui.login.AccountsLoginController
import com.jalberix.wiatag.ui.settings.admin.AdminSettingsController
import com.jalberix.wiatag.ui.settings.admin.CustomStatusesMenu
import com.jalberix.wiatag.ui.settings.admin.RemoteControlSettings
import com.jalberix.wiatag.ui.settings.admin.SettingsMenu
import com.jalberix.wiatag.ui.settings.admin.UnitSettingsScreen
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standin.TrackingServer
import java.io.File

/** The settings menu and the global (admin) settings, opened from the home screen's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsMenuJobsTest {
    private val ui = SettingsUi()
    /**
     * Started with port 0, so the real port is read back through server.port in setUp. Only the
     * ids 350001 and 350002 are known to it, each with the password "secret".
     */
    private val server = TrackingServer(0, mapOf("350001" to "secret", "350002" to "secret")).start()

    @Before
    fun setUp() {
        TestSupport.resetStatics()
        // Must run after resetStatics, or the reset could replace the host and port that make the
        // app talk to this server.
        ui["server_host"] = "127.0.0.1"
        ui["server_port"] = server.port.toString()
    }

    @After
    fun tearDown() {
        // The UI is closed before the server is stopped.
        ui.close()
        server.close()
        // Debug mode and DebugLog.enabled are static and outlive a test, and
        // debugModeTurnsLoggingOffAndOnAndLogsAreDeleted switches them, so both are put back here.
        App.disableDebugMode()
        DebugLog.enabled = true
    }

    /**
     * Opens Settings, then global settings, then the given entry. With no admin password stored,
     * global settings opens straight away without a prompt.
     */
    private fun openGlobal(entry: Int) {
        ui.openSettings().tap(R.string.global_settings)
        ui.tap(entry)
    }

    /**
     * Counts the rows that queryUnsentLocations(-1) returns, for waiting until the black box or a
     * reset has emptied the table.
     */
    private fun rows() = LocationDatabase.getInstance(ui.app).queryUnsentLocations(-1).size

    @Test
    fun settingsMenuOpensItsEntries() {
        // The sensors package is installed only in the shadow package manager, so the sensors row
        // has an app to launch and resolves to its SensorsActivity.
        shadowOf(ui.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.jalberix.wiatag.sensors" })
        ui.openSettings()
        assertTrue(ui.top() is SettingsScreen)
        ui.choose(R.string.measure, "Imperial")
        // Choosing "Imperial" stores "2" under the measure key.
        assertEquals("2", ui["measure"])
        ui.tap(R.string.contact_us)
        // The mail intent arrives wrapped in EXTRA_INTENT of the started intent, so it is
        // unwrapped before its mailto scheme is checked.
        val mail = shadowOf(ui.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
        ui.tap(R.string.help)
        assertEquals(Intent.ACTION_VIEW, shadowOf(ui.app).nextStartedActivity.action)
        ui.tap(R.string.sensors)
        assertEquals("com.jalberix.wiatag.sensors.SensorsActivity", shadowOf(ui.app).nextStartedActivity.component!!.className)
        ui.tap(R.string.user_modes)
        assertTrue(ui.top() is UserModesScreen)
        // Back returns from the user modes screen to the settings screen so that global settings
        // can be tapped.
        ui.back()
        ui.tap(R.string.global_settings)
        assertTrue(ui.top() is SettingsMenu)
    }

    @Test
    fun adminPasswordGuardsTheGlobalSettings() {
        openGlobal(R.string.admin_password)
        assertTrue(ui.top() is AdminSettingsController)
        // Index 2 is the password row under the admin_password switch at index 1, and it stays
        // disabled until the switch is on.
        assertFalse(ui.row(R.string.admin_password, 2).isEnabled)
        ui.tap(R.string.admin_password, 1)
        assertEquals("true", ui["use_admin_password"])
        ui.back()
        // With protection on and no password typed, back is refused and the toast asks for one.
        assertTrue("no leaving without a password", ui.top() is AdminSettingsController)
        assertEquals(ui.str(R.string.enter_admin_password), ui.toast())
        ui.tap(R.string.admin_password, 2)
        ui.type("1234")
        ui.choose(R.string.user_modes_access, ui.str(R.string.access_user_modes_choose))
        assertEquals("1234", ui["admin_password"])
        // The user modes access choice stores "1" under key_admin_access.
        assertEquals("1", ui["key_admin_access"])
        ui.tap(R.string.admin_can_turn_off_service)
        assertEquals("true", ui["can_turn_off_service"])
        ui.back()
        ui.back()
        ui.tap(R.string.global_settings)
        // The wrong password "0000" shows the incorrect-password toast and leaves the settings
        // screen on top.
        ui.type("0000")
        assertEquals(ui.str(R.string.incorrect_password), ui.toast())
        assertTrue(ui.top() is SettingsScreen)
        ui.tap(R.string.global_settings)
        ui.type("1234")
        assertTrue(ui.top() is SettingsMenu)
        ui.tap(R.string.admin_password)
        ui.tap(R.string.admin_password, 1)
        // Switching the protection off again empties the stored password, not just the flag.
        assertEquals("turning protection off drops the password", "", ui["admin_password"])
    }

    @Test
    fun serverAddressKeepsOnlyValidHostAndPort() {
        openGlobal(R.string.server)
        ui.tap(R.string.host)
        // "no host!" is refused, so the input dialog stays open and the next type goes into it.
        ui.type("no host!")
        assertTrue(ui.dialog.isShowing)
        ui.type("gps.example.org")
        assertEquals("gps.example.org", ui["server_host"])
        ui.tap(R.string.port)
        // 65536 is one more than the largest TCP port, 65535, so it is refused.
        ui.type("65536")
        assertTrue(ui.dialog.isShowing)
        ui.type("20963")
        assertEquals("20963", ui["server_port"])
        ui.back()
        // The server row's summary joins host and port as host:port.
        assertEquals("gps.example.org:20963", ui.summary(R.string.server))
    }

    @Test
    fun unitIdChangeStoredAndReportedAsFirstStart() {
        openGlobal(R.string.unit_properties)
        ui.tap(R.string.unique_id)
        // 350002 is the second id the server knows, so the app can log in as the new unit.
        ui.type("350002")
        assertEquals("350002", ui["unit_id"])
        // The wait ends only when the server holds a record for 350002 whose first_start parameter
        // is 1.
        ui.until("first start of the new unit") { server.getRecords("350002").any { it.params["first_start"] == 1 } }
        ui.tap(R.string.password)
        ui.type("other")
        assertEquals("other", ui["unit_password"])
        ui.tap(R.string.bind_unit)
        assertTrue(ui.top() is AccountsLoginController)
        // Binding opens the login screen on top while the unit settings screen stays in the router
        // under its tag.
        assertTrue(ui.router.getControllerWithTag(UnitSettingsScreen.TAG) is UnitSettingsScreen)
    }

    @Test
    fun customStatusAddedEditedAndDeleted() {
        openGlobal(R.string.custom_statuses)
        ui.tap(R.string.new_status)
        ui.tap(R.string.name)
        ui.type("Shift")
        ui.tap(R.string.name_parameter)
        // "shift é1" becomes "shift1" because the space and the é are dropped.
        ui.type("shift é1")
        ui.tap(R.string.send_status_index)
        ui.tap(R.string.values)
        ui.click(R.id.add_value)
        ui.click(R.id.ok)
        ui.back()
        ui.ok()
        // the custom modes' default status stays first
        val (seeded, status) = SettingsStore.getStatuses(ui.app).also { assertEquals(2, it.size) }
        assertEquals(ui.str(R.string.availability), seeded.name)
        assertEquals("Shift", status.name)
        assertEquals("only Latin letters, digits and _", "shift1", status.nameParameter)
        assertTrue(status.isSendIndex)
        assertEquals(4, status.values.size)
        assertTrue(ui.top() is CustomStatusesMenu)
        ui.tap("Shift")
        ui.tap(R.string.values)
        val values = ui.dialog.findViewById<LinearLayout>(R.id.status_values_container)
        // Deleting the first child four times tries to remove every value, but one is kept.
        repeat(4) { values.getChildAt(0).findViewById<View>(R.id.delete).performClick() }
        assertEquals("at least one value stays", 1, values.childCount)
        // The toast is only read after the main looper runs.
        ui.idle()
        assertEquals(ui.str(R.string.min_1_item), ui.toast())
        // Cancel drops the value edits, and then only the name is changed.
        ui.click(R.id.cancel)
        ui.tap(R.string.name)
        ui.type("Late shift")
        ui.back()
        assertEquals(listOf(seeded.name, "Late shift"), SettingsStore.getStatuses(ui.app).map { it.name })
        ui.tap("Late shift")
        // Deleting asks for confirmation, which ui.ok accepts, and the menu of statuses is shown
        // again afterwards.
        ui.tap(R.string.delete_status)
        ui.ok()
        assertEquals(listOf(seeded.name), SettingsStore.getStatuses(ui.app).map { it.name })
        assertTrue(ui.top() is CustomStatusesMenu)
    }

    @Test
    fun debugModeTurnsLoggingOffAndOnAndLogsAreDeleted() {
        openGlobal(R.string.debug_mode)
        // Debug mode starts on, so the first tap of the switch at index 1 turns it and DebugLog
        // off.
        ui.tap(R.string.debug_mode, 1)
        assertEquals("false", ui["enable_debug_mode"])
        assertFalse(DebugLog.enabled)
        ui.tap(R.string.debug_mode, 1)
        assertEquals("true", ui["enable_debug_mode"])
        assertTrue(DebugLog.enabled)
        // The logs directory may not exist yet, so it is created before a file is written into it.
        val logs = File(AppUtils.getLogsDirectory(ui.app)!!)
        logs.mkdirs()
        File(logs, "app.log").writeText("line")
        ui.tap(R.string.clear_logs)
        ui.ok()
        assertFalse(File(logs, "app.log").exists())
        assertEquals(ui.str(R.string.logs_files_deleted), ui.toast())
    }

    @Test
    fun remoteControlStateSentToTheServer() {
        openGlobal(R.string.remote_control)
        // The switch stays off until the permissions are granted, and the tap only starts a
        // permission request.
        ui.tap(R.string.remote_control, 1)
        assertEquals("not before the permissions are granted", "false", ui["enable_remote_control"])
        val request = shadowOf(ui.app).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        shadowOf(ui.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        // The granted request is handed back to the app, which then turns the switch on and stores
        // "true".
        ui.grant(request)
        assertTrue(ui.checked(R.string.remote_control, 1))
        assertEquals("true", ui["enable_remote_control"])
        // The wait ends when the server state for 350001 exists and its flags have bit 4 clear.
        ui.until("remote control on at the server") { server.getRemoteState("350001")?.let { it.flags and 4 == 0 } == true }
        // A wrong unit password makes the server refuse the change, so the switch goes back to on
        // and a failure toast names the incorrect password.
        ui["unit_password"] = "wrong"
        ui.tap(R.string.remote_control, 1)
        ui.until("switch put back on a wrong password") { ui["enable_remote_control"] == "true" }
        ui.until("toast") { ui.toast() == ui.str(R.string.failed_to_apply_remote_control_option, ui.str(R.string.incorrect_password)) }
        ui.tap(R.string.config_export)
        val export = shadowOf(ui.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, export.action)
        // The configuration is shared as ACTION_SEND text that begins with "{".
        assertTrue(export.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("{"))
    }

    @Test
    fun globalSettingsSendChatStateAndClearTheBlackBox() {
        val database = LocationDatabase.getInstance(ui.app)
        // Two unsent rows are inserted so that clearing the black box has something to remove.
        repeat(2) { database.insertLocation(LocationEntity(null, System.currentTimeMillis(), -1, null, null, -1, -1, null)) }
        ui.openSettings().tap(R.string.global_settings)
        ui.tap(R.string.chat_settings)
        // Tapping the chat row stores "false" under KEY_CHAT_IS_ENABLED.
        assertEquals("false", ui["KEY_CHAT_IS_ENABLED"])
        // The wait ends when the server state for 350001 has bit 2 of its flags set.
        ui.until("chat off at the server") { server.getRemoteState("350001")?.let { it.flags and 2 != 0 } == true }
        ui.tap(R.string.clear_black_box)
        ui.ok()
        // The rows and the toast are checked together because the clearing finishes
        // asynchronously.
        ui.until("black box cleared") { rows() == 0 && ui.toast() == ui.str(R.string.black_box_was_cleared) }
    }

    @Test
    fun resetDeletesRowsAndSettingsAndRestarts() {
        LocationDatabase.getInstance(ui.app).insertLocation(LocationEntity(null, System.currentTimeMillis(), -1, null, null, -1, -1, null))
        ui.openSettings().tap(R.string.global_settings)
        ui.tap(R.string.reset_noun)
        ui.ok()
        // After the reset confirmation, the wait ends when the table is empty and unit_id is
        // blank.
        ui.until("reset") { rows() == 0 && ui["unit_id"].isEmpty() }
        // The wait ends when MainActivity is started again.
        ui.until("main screen restarted") { shadowOf(ui.app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(SettingsStore.getUserModes(ui.app).isEmpty())
    }
}
