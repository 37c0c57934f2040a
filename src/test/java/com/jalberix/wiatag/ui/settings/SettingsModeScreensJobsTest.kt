/*
 * Drives the screens of one user mode and those beneath it through a SettingsUi helper, checking
 * what each action stores under its key in the current mode and, through inOtherMode, that the
 * other mode is left unchanged. Each test opens the mode hub with openMode, chains into one
 * sub-screen, and then checks stored values, row visibility and enabled state, dialogs, toasts and
 * system side effects. Platform features such as NFC hardware, permissions and component states
 * are arranged on Robolectric shadows before the screens read them.
 */
package com.jalberix.wiatag.ui.settings

import android.Manifest
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.gammagps.gammatag.R
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.TestSupport
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.ui.datacollection.NfcScreen
import com.jalberix.wiatag.util.model.StatusEntity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter

/** The settings of one user mode ("Work"), opened from user modes -> Edit, and the screens below it. */
@RunWith(RobolectricTestRunner::class)
class SettingsModeScreensJobsTest {
    private val ui = SettingsUi()

    @Before
    fun setUp() = TestSupport.resetStatics()

    @After
    fun tearDown() = ui.close()

    /**
     * Only an explicit ENABLED state counts, so a component left in its default state is reported
     * as not enabled.
     */
    private fun enabled(component: Class<*>) = ui.app.packageManager.getComponentEnabledSetting(ComponentName(ui.app, component)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun modeHubStoresLocationSourceStatusAndPhotoQuality() {
        // A single status with two values is saved before the hub opens, so the status row has
        // exactly one choice.
        SettingsStore.saveStatuses(ui.app, listOf(StatusEntity("Availability", "status", listOf("free", "busy"), 1L)))
        ui.openMode()
        // A value index is set first so the next step can show that choosing a status resets it.
        ui["current_status_value"] = "1"
        ui.choose(R.string.location_source, "GPS")
        assertEquals("1", ui["location_source"])
        ui.choose(R.string.location_source, "Google location services")
        // Without Play services the fused source is refused, so the GPS choice made before stays
        // stored.
        assertEquals("no fused source without Play services", "1", ui["location_source"])
        assertEquals(ui.str(R.string.error_google_fused_not_available), ui.toast())
        ui.choose(R.string.status_on_main_screen, "Availability")
        assertEquals("0", ui["current_status"])
        // Choosing a status stores its index 0 and resets the value to "-1".
        assertEquals("-1", ui["current_status_value"])
        ui.choose(R.string.photo_quality, "Low")
        assertEquals("3", ui["photo_quality"])
        // The other mode still holds "0" for its location source.
        assertEquals("the other mode keeps its own", "0", ui.inOtherMode("location_source"))
    }

    @Test
    fun nfcSwitchStoredAndTogglesTheNfcActivity() {
        shadowOf(ui.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // NFC is reported both as hardware and as a package manager feature, and fine location is
        // granted beforehand.
        shadowOf(ui.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ui.openMode()
        val adapter = NfcAdapter.getDefaultAdapter(ui.app)
        shadowOf(adapter).setEnabled(false)
        ui.tap(R.string.use_nfc)
        // With the adapter off, the switch leads to a dialog whose ok opens the system NFC
        // settings instead of the NFC screen.
        ui.ok()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(ui.app).nextStartedActivity.action)
        shadowOf(adapter).setEnabled(true)
        ui.tap(R.string.use_nfc)
        assertTrue(ui.top() is NfcScreen)
        // The confirmation row stays disabled until NFC is switched on.
        assertFalse(ui.row(R.string.send_nfc_confirm).isEnabled)
        ui.tap(R.string.use_nfc, 1)
        assertEquals("true", ui["nfc_state"])
        // Turning NFC on also enables the NfcActivity component.
        assertTrue(enabled(NfcActivity::class.java))
        ui.tap(R.string.send_nfc_confirm)
        assertEquals("false", ui["disable_send_nfc_confirm"])
    }

    @Test
    fun dataCollectionModesTimeoutAndMotionDetectors() {
        ui.openMode().tap(R.string.data_collection)
        ui.choose(R.string.data_collection_title, "By timeout")
        assertEquals("1", ui["data_collection_mode"])
        // In timeout mode the motion detection row is not shown, and in Smart mode the timeout row
        // is hidden instead.
        assertFalse(ui.titles().contains(ui.str(R.string.motion_detection)))
        ui.tap(R.string.timeout)
        // A value of "1" is refused, so the dialog stays open for "10".
        ui.type("1")
        assertTrue("a timeout under 2 min is refused", ui.dialog.isShowing)
        ui.type("10")
        assertEquals("10", ui["data_collection_timeout"])
        ui.choose(R.string.data_collection_title, "Smart")
        assertFalse(ui.titles().contains(ui.str(R.string.timeout)))
        ui.tap(R.string.motion_detection)
        val recognition = ui.dialog.findViewById<LinearLayout>(R.id.motion_detectors_container).getChildAt(0)
        // The first detector shows its secondary text because Play services are missing here.
        assertEquals("no Play services here", View.VISIBLE, recognition.findViewById<View>(R.id.secondary_text).visibility)
        recognition.findViewById<View>(R.id.item_text_checkbox).performClick()
        ui.click(R.id.ok)
        // Checking that detector and pressing ok stores "30" under motion_detectors.
        assertEquals("30", ui["motion_detectors"])
        ui.tap(R.string.detect_motion_continuously)
        assertEquals("true", ui["detect_motion_continuously"])
        // Detecting continuously disables the row for the motion detection timeout.
        assertFalse(ui.row(R.string.motion_detection_timeout).isEnabled)
        // The other mode keeps its own collection mode, "2".
        assertEquals("2", ui.inOtherMode("data_collection_mode"))
    }

    @Test
    fun dataSendingTimeoutOnlyInTimeoutMode() {
        ui.openMode().tap(R.string.data_sending)
        ui.choose(R.string.data_sending_title, "Online")
        assertEquals("0", ui["data_sending_mode"])
        assertFalse(ui.titles().contains(ui.str(R.string.timeout)))
        ui.choose(R.string.data_sending_title, "By timeout")
        // In timeout mode the timeout row becomes the third title, at index 2.
        assertEquals(ui.str(R.string.timeout), ui.titles()[2])
        ui.tap(R.string.timeout)
        // A timeout of 0 is refused and the dialog stays open.
        ui.type("0")
        assertTrue(ui.dialog.isShowing)
        ui.type("15")
        assertEquals("15", ui["data_sending_timeout"])
        ui.tap(R.string.work_in_roaming)
        assertEquals("true", ui["send_data_in_roaming"])
    }

    @Test
    fun startStopModesExcludeEachOtherAndScheduleAdded() {
        ui.openMode().tap(R.string.start_stop_by_event)
        ui.tap(R.string.auto_startup)
        assertEquals("true", ui["auto_startup"])
        // Working while charging turns auto startup off and enables PowerConnectionReceiver, and
        // working by schedule then turns charging off and disables the receiver again.
        ui.tap(R.string.work_while_charging)
        assertEquals("false", ui["auto_startup"])
        assertTrue(enabled(PowerConnectionReceiver::class.java))
        ui.tap(R.string.work_by_schedule)
        assertEquals("false", ui["work_while_charging"])
        assertFalse(enabled(PowerConnectionReceiver::class.java))
        ui.tap(R.string.add_schedule_interval)
        // The interval dialog is kept because each time field opens a TimePickerDialog on top of
        // it, after which ui.dialog names that picker.
        val picker = ui.dialog
        // only the end is picked: the start stays at the time shown
        picker.findViewById<View>(R.id.schedule_to).performClick()
        (ui.dialog as TimePickerDialog).apply { updateTime(17, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Children 0 and 4 of the day row give weekDays 17, which is 1 + 16, shown as "Mo Fr".
        picker.findViewById<ViewGroup>(R.id.repeat_days).apply { getChildAt(0).performClick(); getChildAt(4).performClick() }
        picker.findViewById<View>(R.id.ok).performClick()
        // The main looper is run so the saved schedule can be read back.
        ui.idle()
        val schedule = SettingsStore.getSchedules(ui.app).single()
        assertEquals("0:00-17:30", schedule.time)
        assertEquals(17, schedule.weekDays)
        assertEquals("Mo Fr", ui.summary("0:00-17:30"))
        // an end before the start is refused, and so it is again after a refusal
        ui.tap(R.string.add_schedule_interval)
        val next = ui.dialog
        // Opens a time field of this dialog and confirms the picker at the given hour with minute
        // 0.
        fun pick(field: Int, hour: Int) = next.findViewById<View>(field).performClick().also {
            (ui.dialog as TimePickerDialog).apply { updateTime(hour, 0) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        next.findViewById<ViewGroup>(R.id.repeat_days).getChildAt(2).performClick()
        pick(R.id.schedule_from, 14)
        // 13:00 before a 14:00 start is refused on ok, and 12:00 is refused again, so only the
        // first schedule is stored.
        pick(R.id.schedule_to, 13)
        next.findViewById<View>(R.id.ok).performClick()
        pick(R.id.schedule_to, 12)
        next.findViewById<View>(R.id.ok).performClick()
        assertEquals(1, SettingsStore.getSchedules(ui.app).size)
    }

    @Test
    fun scheduleModeWithoutIntervalIsTurnedOffOnLeaving() {
        ui.openMode().tap(R.string.start_stop_by_event)
        // Schedule mode is switched on with no interval added.
        ui.tap(R.string.work_by_schedule)
        assertEquals("true", ui["work_by_schedule"])
        ui.back()
        // Leaving the screen switches schedule mode off again because no interval exists.
        assertEquals("false", ui["work_by_schedule"])
    }

    @Test
    fun filtrationStoredInMetresAndRowsFollowTheSwitch() {
        // Measure "2" is Imperial, so distances are typed in feet: 1000 ft × 0.3048 gives 304.8 m
        // stored.
        ui["measure"] = "2"
        ui.openMode().tap(R.string.filtration)
        ui.tap(R.string.min_distance)
        ui.type("1000")
        assertEquals(304.8, ui["filtration_min_distance"].toDouble(), 0.01)
        ui.tap(R.string.filtration_of_messages)
        // Filtration starts on, and turning it off disables the min time row while the max
        // accuracy row stays enabled.
        assertEquals("false", ui["enable_filtration"])
        assertFalse(ui.row(R.string.min_time).isEnabled)
        assertTrue(ui.row(R.string.max_accuracy).isEnabled)
    }

    @Test
    fun extraParametersStoredInTheCurrentMode() {
        ui.openMode().tap(R.string.additional_parameters)
        val keys = listOf(R.string.lbs_data to "send_parameter_lbs", R.string.provider_name to "send_parameter_provider_name",
                R.string.accuracy to "send_parameter_accuracy", R.string.battery_level to "send_parameter_battery_level",
                R.string.last_status to "send_parameter_last_status", R.string.mock_location to "send_parameter_mock_location",
                R.string.service_messages to "send_location_service_status")
        for ((title, key) in keys) {
            // The value is read before each tap because the defaults differ by key, so the test
            // checks for an inversion rather than a fixed value.
            val before = ui[key].toBoolean()
            ui.tap(title)
            assertEquals(key, (!before).toString(), ui[key])
        }
        // Only the current mode flips, so the other mode's LBS flag is still "true".
        assertEquals("true", ui.inOtherMode("send_parameter_lbs"))
    }

    @Test
    fun latestDataShowsAtMostFourValues() {
        ui.openMode().tap(R.string.latest_data)
        ui.tap("Coordinates")
        // The refusal shows four values are already checked.
        assertEquals(ui.str(R.string.max_n_items, 4), ui.toast())
        assertFalse(ui.checked("Coordinates"))
        ui.tap("Speed")
        // Tapping Speed first frees a place, so Coordinates can then be checked.
        ui.tap("Coordinates")
        assertTrue(ui.checked("Coordinates"))
        ui.back()
        // Leaving the screen stores the selection as "29" under visible_statistics.
        assertEquals("29", ui["visible_statistics"])
    }

    @Test
    fun mainScreenActionsAndSosPhone() {
        ui.openMode().tap(R.string.actions)
        // The QR confirmation row stays disabled until the QR action is on.
        assertFalse(ui.row(R.string.send_qr_confirm).isEnabled)
        ui.tap(R.string.send_qr)
        assertEquals("true", ui["enable_action_send_qr"])
        assertTrue(ui.row(R.string.send_qr_confirm).isEnabled)
        ui.tap(R.string.send_qr_confirm)
        assertEquals("false", ui["disable_send_qr_confirm"])
        ui.tap(R.string.send_photo)
        // The photo action starts on, so one tap stores "false".
        assertEquals("false", ui["enable_action_send_photo"])
        ui.tap(R.string.sos_phone)
        // Without CALL_PHONE the tap opens no dialog at all.
        assertEquals("no editing without the call permission", null, ShadowDialog.getLatestDialog())
        shadowOf(ui.app).grantPermissions(Manifest.permission.CALL_PHONE)
        ui.tap(R.string.sos_phone)
        // "call me" is not accepted as a number, so the dialog stays open for the valid one.
        ui.type("call me")
        assertTrue(ui.dialog.isShowing)
        ui.type("+375291234567")
        assertEquals("+375291234567", ui["key_action_send_sos_phone"])
    }

    @Test
    fun backgroundNotificationsStored() {
        ui.openMode().tap(R.string.notifications)
        ui.tap(R.string.background_mode_events)
        // The third event, at index 2, is the location determination error notification.
        ui.dialog.findViewById<LinearLayout>(R.id.background_mode_events_container).getChildAt(2)
                .findViewById<View>(R.id.item_text_checkbox).performClick()
        ui.click(R.id.ok)
        assertEquals("true", ui["notification_location_determination_error"])
        // The other mode keeps "false" for it.
        assertEquals("false", ui.inOtherMode("notification_location_determination_error"))
    }

    @Test
    fun powerSaveStored() {
        ui.openMode().tap(R.string.power_save_mode)
        // The switch at index 1 turns power saving on at low battery.
        ui.tap(R.string.power_save_mode, 1)
        assertEquals("true", ui["power_save_mode_at_low_battery"])
        ui.back()
        // Back on the hub, the row's summary shows On.
        assertEquals(ui.str(R.string.on), ui.summary(R.string.power_save_mode))
    }

    @Test
    fun settingsRowsShowTheirStoredValues() {
        ui.openMode()
        // With nothing changed, the rows show the stored defaults: High photo quality and a
        // sending timeout of 5.
        assertEquals("High", ui.summary(R.string.photo_quality))
        ui.tap(R.string.data_sending)
        ui.tap(R.string.timeout)
        assertEquals("5", ui.find<EditText>(ui.dialog.window!!.decorView)!!.text.toString())
        // The dialog is cancelled so nothing is stored before going back.
        ui.dialog.cancel()
        ui.back()
        ui.tap(R.string.actions)
        // The disabled QR confirmation row is drawn at alpha 0.4.
        assertEquals(0.4f, ui.row(R.string.send_qr_confirm).alpha)
    }
}
