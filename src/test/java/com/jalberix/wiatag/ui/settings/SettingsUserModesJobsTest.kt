/*
 * Drives the user modes list through SettingsUi the way a user taps it, then checks the stored
 * mode list and the "user_mode" index in SettingsStore. openSettings seeds the modes "Work" and
 * "Travel" with "Work" current, so every expected name list and index below starts from that pair.
 * The tests cover adding a mode from the mode picker, deleting and editing modes, applying a mode
 * together with its component states, and the password prompt at admin access level 1.
 */
package com.jalberix.wiatag.ui.settings

import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.TestSupport
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.receivers.ScheduleReceiver
import com.jalberix.wiatag.ui.datacollection.SettingsItemsScreen
import com.jalberix.wiatag.ui.datacollection.UserModesScreen
import com.jalberix.wiatag.ui.login.ModeSelectController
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

/** The user modes list: add, edit, delete and apply a mode, and the admin access levels. */
@RunWith(RobolectricTestRunner::class)
class SettingsUserModesJobsTest {
    /**
     * One SettingsUi per test, closed in tearDown so the MainActivity it started does not outlive
     * the test.
     */
    private val ui = SettingsUi()

    /**
     * TestSupport.resetStatics runs before each test, ahead of any screen being opened.
     */
    @Before
    fun setUp() = TestSupport.resetStatics()

    @After
    fun tearDown() = ui.close()

    /**
     * Names come back in stored order, so the list assertions check order as well as content.
     */
    private fun names() = SettingsStore.getUserModes(ui.app).map { it.name }
    /**
     * Only an explicit ENABLED state counts; the DEFAULT state compares unequal and reads as
     * false.
     */
    private fun enabled(component: Class<*>) = ui.app.packageManager.getComponentEnabledSetting(ComponentName(ui.app, component)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun userModesAddedEditedAndDeleted() {
        ui.openSettings().tap(R.string.user_modes)
        ui.tap(R.string.add_mode)
        assertTrue(ui.top() is ModeSelectController)
        // The first entry of the mode picker is started through its begin_container, which leads
        // to the name dialog that type fills in.
        ui.top().view!!.findViewById<ViewGroup>(R.id.modes_container).getChildAt(0).findViewById<ViewGroup>(R.id.begin_container).performClick()
        ui.idle()
        ui.type("Night")
        assertEquals(listOf("Work", "Travel", "Night"), names())
        // The list is now Work, Travel, Night, so index "2" means the new Night mode was applied.
        assertEquals("the new mode is applied", "2", ui["user_mode"])
        assertTrue(ui.top() is UserModesScreen)
        assertEquals("the current mode has no Delete", listOf(ui.str(R.string.edit)), ui.entries("Night", menu = true))
        ui.choose("Travel", ui.str(R.string.delete), menu = true)
        // Confirms the delete dialog.
        ui.ok()
        assertEquals(listOf("Work", "Night"), names())
        // Removing Travel at index 1 shifts Night from index 2 to 1, so the stored index follows
        // the mode and not the old position.
        assertEquals("Night stays current", "1", ui["user_mode"])
        ui.choose("Work", ui.str(R.string.edit), menu = true)
        // Editing a mode also makes it current.
        assertEquals("0", ui["user_mode"])
        assertTrue(ui.top() is SettingsItemsScreen)
        assertEquals("Work", ui.top().view!!.findViewById<TextView>(R.id.header_title).text.toString())
    }

    @Test
    fun applyingAModeSwitchesItsSettingsAndReceivers() {
        ui.openSettings().tap(R.string.user_modes)
        // A plain tap on a mode row applies it.
        ui.tap("Travel")
        assertEquals("1", ui["user_mode"])
        // Written while Travel is current, so these values belong to Travel.
        ui["nfc_state"] = "true"
        ui["work_while_charging"] = "true"
        ui.tap("Work")
        assertEquals("0", ui["user_mode"])
        assertEquals("Work keeps its own values", "false", ui["nfc_state"])
        // Switching to Work turns off the components that Travel's settings had enabled.
        assertFalse(enabled(NfcActivity::class.java))
        assertFalse(enabled(PowerConnectionReceiver::class.java))
        ui.tap("Travel")
        assertTrue(enabled(NfcActivity::class.java))
        assertTrue(enabled(PowerConnectionReceiver::class.java))
        // Applying a mode ends with a broadcast addressed to ScheduleReceiver.
        assertEquals(ScheduleReceiver::class.java.name, shadowOf(ui.app).broadcastIntents.last().component!!.className)
    }

    @Test
    fun adminAccessLevelGatesModeActions() {
        // Admin password on, with access level 1.
        ui["use_admin_password"] = "true"
        ui["admin_password"] = "1234"
        ui["key_admin_access"] = "1"
        ui.openSettings().tap(R.string.user_modes)
        ui.tap("Travel")
        // At level 1, applying a mode asks for no password, but editing one does.
        assertEquals("level 1 applies without a password", "1", ui["user_mode"])
        ui.choose("Work", ui.str(R.string.edit), menu = true)
        // A wrong password shows the toast, leaves the list on screen and keeps Travel current.
        ui.type("0000")
        assertEquals(ui.str(R.string.incorrect_password), ui.toast())
        assertTrue(ui.top() is UserModesScreen)
        assertEquals("1", ui["user_mode"])
        ui.choose("Work", ui.str(R.string.edit), menu = true)
        // The right password opens Work's settings and makes Work current.
        ui.type("1234")
        assertTrue(ui.top() is SettingsItemsScreen)
        assertEquals("0", ui["user_mode"])
    }
}
