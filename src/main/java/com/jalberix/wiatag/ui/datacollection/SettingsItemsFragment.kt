package com.jalberix.wiatag.ui.datacollection

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.c
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.Utils
import com.jalberix.wiatag.util.prefs.LocationSource
import com.jalberix.wiatag.util.prefs.LocationSourceSettings
import com.jalberix.wiatag.util.prefs.Preferences
import java.util.ArrayList

class SettingsItemsFragment(private val bundle: Bundle) : BaseSettingsController(bundle) {
    /**
     * Holds the last location source accepted by this screen. It stays -1 until getItems reads the
     * stored value.
     */
    private var locationSource = -1
    private lateinit var selectedStatus: TitleSummaryIconListItem

    private lateinit var nfcItem: TitleSummaryIconItem

    override fun getTitle(): String? {
        val modeList = Preferences.getUserModes(f()!!)
        // Bundle.getInt gives 0 when the key is absent. An index past the end of the mode list
        // throws.
        return modeList?.get(bundle.getInt("user_mode_index_bundle"))?.name
    }

    override fun b(activity: Activity) {
        super.b(activity)
        // Recomputes the NFC summary when b runs, so it reflects the adapter state at that moment
        // instead of when getItems built the item. nfcItem is lateinit, so getItems must have run
        // before this.
        nfcItem.summary = getNfcStateText()
    }

    override fun getItems(): ArrayList<SettingsItem> {
        locationSource = LocationSourceSettings.getLocationSource(f())
        // Keys are the status positions as strings. The map is sorted by their integer value so
        // the "-1" entry comes first and "10" follows "9" rather than "1".
        val statuses = Preferences.readStatuses(f()).mapIndexed { index, statusEntity -> Pair(index.toString(), statusEntity.name) }.toMap()
        val sorted = run {
            // "-1" is the key of the "no status selected" entry
            val notSelected = Pair("-1", g()?.getString(R.string.not_selected_status) ?: "-")
            (statuses + notSelected).toSortedMap(compareBy<String> { it.toInt() })
        }

        selectedStatus = TitleSummaryIconListItem(g()?.getString(R.string.status_on_main_screen),
                R.drawable.ic_settings_custom_statuses, sorted, extraTag = "current_status", callback = {
            Preferences.setSetting(f(), "current_status_value", "-1")
        }).apply {
            enabledCheck = { sorted.isNotEmpty() }
        }

        nfcItem = TitleSummaryIconItem(g()?.getString(R.string.use_nfc),
                R.drawable.ic_settings_nfc,  callback = { checkNfcAndLocation() }, summary = getNfcStateText()).apply {
            enabledCheck = { Utils.getNfcAdapter(f()) != null }
        }

        return arrayListOf(
                TitleItem(g()?.getString(R.string.operation_mode)),
                TitleSummaryIconItem(g()?.getString(R.string.data_collection),
                        R.drawable.ic_settings_operation_mode, callback = {
                    a().b(createTransaction(DataCollectionFragment()))
                }, summary = getDataAcquisitionModeText()),
                TitleSummaryIconItem(g()?.getString(R.string.data_sending),
                        R.drawable.ic_settings_data_sending, callback = {
                    a().b(createTransaction(DataSendingSettings()))
                }, summary = getDataSendingModeText()),
                TitleSummaryIconItem(g()?.getString(R.string.start_stop_by_event),
                        R.drawable.ic_settings_by_event, callback = {
                    a().b(createTransaction(ScheduleSettingsFragment()))
                }, summary = getAutoStartupText()),

                TitleItem(g()?.getString(R.string.data_settings)),
                TitleSummaryIconListItem(g()?.getString(R.string.location_source),
                        R.drawable.ic_settings_location_source,
                        g()?.getStringArray(R.array.location_sources)?.toList(), extraTag = "location_source",
                        callback = {
                            if (!Utils.isGooglePlayServicesAvailable(f())) {
                                if (LocationSourceSettings.getLocationSource(f()) == LocationSource.GOOGLE_FUSED.code) {
                                    UiMessages.showToastResource(f(), R.string.error_google_fused_not_available)
                                    // Puts back the source that was stored before this change,
                                    // because the fused source cannot be used without Google Play
                                    // services. This relies on locationSource not being updated
                                    // until after this check.
                                    LocationSourceSettings.setLocationSource(f(), locationSource)
                                }
                            }

                            locationSource = LocationSourceSettings.getLocationSource(h())
                            adapter?.refresh()
                        }
                ),

                TitleSummaryIconItem(g()?.getString(R.string.filtration),
                        R.drawable.ic_settings_filtration,
                        callback = { a()?.b(createTransaction(FiltrationFragment())) },
                        summary =
                        if (Preferences.readString(f(), Preferences.KEY_FILTRATION).toBoolean())
                            g()?.getString(R.string.on) else g()?.getString(R.string.off)),

                TitleSummaryIconItem(g()?.getString(R.string.additional_parameters),
                        R.drawable.ic_settings_measure,
                        callback = { a()?.b(createTransaction(AdditionalParametersScreen())) },
                        summary = g()?.getString(R.string.extra_parameters_in_messages)),

                TitleItem(g()?.getString(R.string.main_screen_customizer)),
                selectedStatus,
                TitleSummaryIconItem(g()?.getString(R.string.latest_data),
                        R.drawable.ic_settings_latest_data, callback = {
                    a().b(createTransaction(StatisticsFragment()))
                }, summary = g()?.getString(R.string.displayed_data_on_main_screen)),
                TitleSummaryIconItem(g()?.getString(R.string.actions),
                        R.drawable.ic_settings_actions, callback = {
                    a().b(createTransaction(ActionsSettingsScreen()))
                }, summary = g()?.getString(R.string.available_actions_on_main_screen)),

                TitleItem(g()?.getString(R.string.user_settings)),
                TitleSummaryIconItem(g()?.getString(R.string.notifications),
                        R.drawable.ic_settings_notifications,
                        callback = { a().b(createTransaction(NotificationsFragment())) },
                        summary =
                        if (Preferences.readString(f(), "notification_app_status").toBoolean())
                            g()?.getString(R.string.on) else g()?.getString(R.string.off)),

                TitleSummaryIconListItem(g()?.getString(R.string.photo_quality),
                        R.drawable.ic_settings_photo, g()?.getStringArray(R.array.photo_quality_array)?.toList(),
                        "photo_quality"),
                TitleSummaryIconItem(g()?.getString(R.string.power_save_mode),
                        R.drawable.ic_settings_power_save,
                        callback = { a().b(createTransaction(PowerSaveFragment())) },
                        summary =
                        if (Preferences.readString(f(), "power_save_mode_at_low_battery").toBoolean())
                            g()?.getString(R.string.on) else g()?.getString(R.string.off)),

                nfcItem
        )
    }

    private fun checkNfcAndLocation() {
        val nfcAdapter = Utils.getNfcAdapter(f())
        if (!nfcAdapter.isEnabled) {
            val title = g()?.getString(R.string.nfc_dialog_switch_on_title)
            val body = g()?.getString(R.string.nfc_dialog_switch_on_body)
            val ok = g()?.getString(R.string.settings)
            val no = g()?.getString(R.string.cancel)
            UiMessages.showTitleTextDialog(f(), title, body, ok, no, object : UiMessages.DialogCallback {
                override fun onOk() {
                    // ACTION_NFC_SETTINGS exists only from API 16. Earlier devices are sent to the
                    // wireless settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        a(Intent(android.provider.Settings.ACTION_NFC_SETTINGS))
                    } else {
                        a(Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
                    }

                }
            })
            return
        }
        // Location is a runtime permission only from API 23. Older devices have it granted at
        // install, so they go straight to NfcFragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (c.b(f() as Context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                a(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION)
                return
            }
        }
        a().b(createTransaction(NfcFragment()))
    }

    override fun a(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.a(requestCode, permissions, grantResults)
        // Only the request made from checkNfcAndLocation uses this code. Other results are left to
        // the superclass.
        if (requestCode == PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION) {
            // An empty result array means the request was interrupted, and the user gets no
            // further prompt.
            if (grantResults.isNotEmpty()) {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // Running the item callback again repeats the NFC-enabled and permission
                    // checks, so NfcFragment opens only once both pass.
                    nfcItem.callback.invoke()
                }
            }

        }
    }

    private fun getNfcStateText(): String {
        val nfcAdapter = Utils.getNfcAdapter(f())
        // There are three states: no NFC hardware, hardware switched off, and switched on, where
        // the stored preference decides on or off.
        return if (nfcAdapter == null) {
            g()?.getString(R.string.no_nfc)  ?: ""
        } else if (!nfcAdapter.isEnabled) {
            g()?.getString(R.string.nfc_dialog_switch_on_title) ?: ""
        } else {
            if (Preferences.readString(f(), Preferences.KEY_NFC_STATE).toBoolean()) {
            g()?.getString(R.string.on) ?: ""
        } else {
            g()?.getString(R.string.off) ?: ""
        }
        }
    }

    private fun getAutoStartupText(): String {
        val autoStartup = Preferences.readString(f(), Preferences.KEY_AUTO_STARTUP).toBoolean()
        val workWhileCharging = Preferences.readString(f(), Preferences.KEY_WORK_WHILE_CHARGING).toBoolean()
        val workBySchedule = Preferences.readString(f(), Preferences.KEY_SCHEDULE).toBoolean()
        val schedule = Preferences.getSchedules(f())

        // The schedule counts only when it is enabled and at least one schedule exists. Any single
        // source turns the summary on.
        return if (autoStartup || workWhileCharging || (workBySchedule && schedule.isNotEmpty())) {
            g()?.getString(R.string.on) ?: ""
        } else {
            g()?.getString(R.string.off) ?: ""
        }
    }

    private fun getDataAcquisitionModeText(): String {
        // The stored mode is an index into data_acquisition_modes. It must parse as an int inside
        // that array.
        val dataAcquisitionMode = Preferences.readString(f(), "data_collection_mode").toInt()
        val modesArr = g()!!.getStringArray(R.array.data_acquisition_modes)
        var dataAcquisitionModeText = modesArr[dataAcquisitionMode]
        if (dataAcquisitionMode == 1) {
            // For example, a stored timeout of "5" appends " (5" followed by the R.string.min text
            // and ")".
            dataAcquisitionModeText +=
                    " (${Preferences.readString(f(), "data_collection_timeout").toInt()}${g()?.getString(R.string.min)})"
        } else if (dataAcquisitionMode == 2) {
            val motionDetectors = Preferences.readString(f(), "motion_detectors").toInt()
            // A value of 0 means no detector is selected, and no suffix is added.
            if (motionDetectors > 0) {
                val sb = StringBuilder()
                val detectors = g()?.getStringArray(R.array.motion_detectors) ?: arrayOf()
                // each set bit of motionDetectors enables the detector with that index
                for (i in detectors.indices) {
                    // For example, motionDetectors = 5 (binary 101) selects detectors 0 and 2,
                    // which gives " (first, third)". Bits at or past the array size are ignored.
                    if (motionDetectors shr i and 0x00000001 != 0)
                        if (sb.isEmpty()) {
                            sb.append(" (").append(detectors[i])
                        } else {
                            sb.append(", ").append(detectors[i])
                        }
                }
                sb.append(")")

                dataAcquisitionModeText += sb.toString()
            }
        }
        return dataAcquisitionModeText
    }

    private fun getDataSendingModeText(): String {
        // The stored mode indexes data_sending_modes. Only mode 1 shows its timeout, in minutes.
        val dataSendingMode = Preferences.readString(f(), "data_sending_mode").toInt()
        val modesArr = g()!!.getStringArray(R.array.data_sending_modes)
        var dataSendingModeText = modesArr[dataSendingMode]!!
        if (dataSendingMode == 1) {
            dataSendingModeText +=
                    " (${Preferences.readString(f(), "data_sending_timeout").toInt()}${g()?.getString(R.string.min)})"
        }
        return dataSendingModeText
    }

    companion object {
        private const val PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION = 90
    }
}
