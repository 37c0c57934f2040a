/*
 * Builds the settings list for one user mode: section titles, rows that open other screens through
 * the router, and list-picker rows bound to preference keys. getItems reads the current values
 * from SettingsStore and LocationSourceSettings to build each summary, and keeps the NFC and
 * status rows in fields so that later callbacks can change them. onActivityResumed rewrites the
 * NFC summary, so getItems must have run before it. Tapping the NFC row runs checkNfcAndLocation,
 * which may show a dialog or ask for location permission; onRequestPermissionsResult runs that
 * row's callback again once the permission is granted.
 */
package com.jalberix.wiatag.ui.datacollection

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.LocationSource
import com.jalberix.wiatag.util.prefs.LocationSourceSettings
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.util.ArrayList

class SettingsItemsScreen(private val bundle: Bundle) : BaseSettingsController(bundle) {
    /**
     * Holds the location source read at the start of getItems, and -1 before that. The location
     * row's callback uses it to roll back a rejected choice, then stores the value that stays in
     * effect.
     */
    private var locationSource = -1
    private lateinit var selectedStatus: TitleSummaryIconListItem

    private lateinit var nfcItem: TitleSummaryIconItem

    override fun getTitle(): String? {
        // The index stored under "user_mode_index_bundle" picks which mode's name becomes the
        // title; a null mode list gives a null title.
        val modeList = SettingsStore.getUserModes(activity!!)
        return modeList?.get(bundle.getInt("user_mode_index_bundle"))?.name
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Recomputes the NFC summary when onActivityResumed runs, so it reflects the adapter state at that moment
        // instead of when getItems built the item. nfcItem is lateinit, so getItems must have run
        // before this.
        nfcItem.summary = getNfcStateText()
        // Redraws the list so the new NFC summary appears.
        adapter?.refreshItems()
    }

    override fun getItems(): ArrayList<SettingsItem> {
        locationSource = LocationSourceSettings.getLocationSource(activity)
        // Keys are list positions as strings, so three statuses become "0", "1" and "2", each
        // mapped to its status name.
        val statuses = SettingsStore.getStatuses(activity).mapIndexed { index, statusEntity -> Pair(index.toString(), statusEntity.name) }.toMap()
        // Sorting by integer value puts "-1" first and keeps "10" after "9"; plain string order
        // would put "10" before "2".
        val sorted = run {
            // "-1" is the key of the "no status selected" entry
            val notSelected = Pair("-1", resources?.getString(R.string.not_selected_status) ?: "-")
            (statuses + notSelected).toSortedMap(compareBy<String> { it.toInt() })
        }

        // Bound to the "current_status" preference. Any change resets "current_status_value" to
        // "-1", so a value saved for the old status is not carried over.
        selectedStatus = TitleSummaryIconListItem(resources?.getString(R.string.status_on_main_screen),
                R.drawable.ic_settings_custom_statuses, sorted, preferenceKey = "current_status", updateCallback = {
            SettingsStore.setSetting(activity, "current_status_value", "-1")
        }).apply {
            // With no statuses the only entry left would be the "not selected" one, so the row is
            // disabled.
            enabledCheck = { statuses.isNotEmpty() }
        }

        nfcItem = TitleSummaryIconItem(resources?.getString(R.string.use_nfc),
                R.drawable.ic_settings_nfc,  callback = { checkNfcAndLocation() }, summary = getNfcStateText()).apply {
            // The row is enabled only on devices that have an NFC adapter.
            enabledCheck = { AppUtils.getNfcAdapter(activity) != null }
        }

        return arrayListOf(
                TitleItem(resources?.getString(R.string.operation_mode)),
                TitleSummaryIconItem(resources?.getString(R.string.data_collection),
                        R.drawable.ic_settings_operation_mode, callback = {
                    router.pushController(createTransaction(DataCollectionScreen()))
                }, summary = getDataAcquisitionModeText()),
                TitleSummaryIconItem(resources?.getString(R.string.data_sending),
                        R.drawable.ic_settings_data_sending, callback = {
                    router.pushController(createTransaction(DataSendingSettings()))
                }, summary = getDataSendingModeText()),
                TitleSummaryIconItem(resources?.getString(R.string.start_stop_by_event),
                        R.drawable.ic_settings_by_event, callback = {
                    router.pushController(createTransaction(ScheduleSettingsScreen()))
                }, summary = getAutoStartupText()),

                TitleItem(resources?.getString(R.string.data_settings)),
                TitleSummaryIconListItem(resources?.getString(R.string.location_source),
                        R.drawable.ic_settings_location_source,
                        resources?.getStringArray(R.array.location_sources)?.toList(), preferenceKey = "location_source",
                        updateCallback = {
                            if (!AppUtils.isGooglePlayServicesAvailable(activity)) {
                                // By now the picker has already saved the new source. If Google
                                // fused was picked while Play services are missing, the toast
                                // explains why and the source read when getItems ran is restored.
                                if (LocationSourceSettings.getLocationSource(activity) == LocationSource.GOOGLE_FUSED.code) {
                                    UiMessages.showToastResource(activity, R.string.error_google_fused_not_available)
                                    LocationSourceSettings.setLocationSource(activity, locationSource)
                                }
                            }

                            locationSource = LocationSourceSettings.getLocationSource(applicationContext)
                            adapter?.refreshItems()
                        }
                ),

                TitleSummaryIconItem(resources?.getString(R.string.filtration),
                        R.drawable.ic_settings_filtration,
                        callback = { router?.pushController(createTransaction(FiltrationScreen())) },
                        summary =
                        if (SettingsStore.getSetting(activity, "enable_filtration").toBoolean())
                            resources?.getString(R.string.on) else resources?.getString(R.string.off)),

                TitleSummaryIconItem(resources?.getString(R.string.additional_parameters),
                        R.drawable.ic_settings_measure,
                        callback = { router?.pushController(createTransaction(AdditionalParametersScreen())) },
                        summary = resources?.getString(R.string.extra_parameters_in_messages)),

                TitleItem(resources?.getString(R.string.main_screen_customizer)),
                selectedStatus,
                TitleSummaryIconItem(resources?.getString(R.string.latest_data),
                        R.drawable.ic_settings_latest_data, callback = {
                    router.pushController(createTransaction(StatisticsScreen()))
                }, summary = resources?.getString(R.string.displayed_data_on_main_screen)),
                TitleSummaryIconItem(resources?.getString(R.string.actions),
                        R.drawable.ic_settings_actions, callback = {
                    router.pushController(createTransaction(ActionsSettingsScreen()))
                }, summary = resources?.getString(R.string.available_actions_on_main_screen)),

                TitleItem(resources?.getString(R.string.user_settings)),
                TitleSummaryIconItem(resources?.getString(R.string.notifications),
                        R.drawable.ic_settings_notifications,
                        callback = { router.pushController(createTransaction(NotificationsScreen())) },
                        summary =
                        if (SettingsStore.getSetting(activity, "notification_app_status").toBoolean())
                            resources?.getString(R.string.on) else resources?.getString(R.string.off)),

                TitleSummaryIconListItem(resources?.getString(R.string.photo_quality),
                        R.drawable.ic_settings_photo, resources?.getStringArray(R.array.photo_quality_array)?.toList(),
                        "photo_quality"),
                TitleSummaryIconItem(resources?.getString(R.string.power_save_mode),
                        R.drawable.ic_settings_power_save,
                        callback = { router.pushController(createTransaction(PowerSaveScreen())) },
                        summary =
                        if (SettingsStore.getSetting(activity, "power_save_mode_at_low_battery").toBoolean())
                            resources?.getString(R.string.on) else resources?.getString(R.string.off)),

                nfcItem
        )
    }

    /**
     * Checks run in a fixed order: NFC must be switched on, then location permission must be
     * granted, and only then is NfcScreen pushed.
     */
    private fun checkNfcAndLocation() {
        val nfcAdapter = AppUtils.getNfcAdapter(activity)
        if (!nfcAdapter.isEnabled) {
            val title = resources?.getString(R.string.nfc_dialog_switch_on_title)
            val body = resources?.getString(R.string.nfc_dialog_switch_on_body)
            val ok = resources?.getString(R.string.settings)
            val no = resources?.getString(R.string.cancel)
            UiMessages.showTitleTextDialog(activity, title, body, ok, no, object : UiMessages.DialogCallback {
                override fun onOk() {
                    // Settings.ACTION_NFC_SETTINGS exists only from API 16, so older devices open
                    // the general wireless settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(Intent(android.provider.Settings.ACTION_NFC_SETTINGS))
                    } else {
                        startActivity(Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
                    }

                }
            })
            // Stops here so NfcScreen never opens while NFC is off. On return from system
            // settings, onActivityResumed updates the summary and the user taps the row again.
            return
        }
        // Location is a runtime permission only from API 23. Older devices have it granted at
        // install, so they go straight to NfcScreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity as Context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives in onRequestPermissionsResult, matched by the same request
                // code.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION)
                return
            }
        }
        router.pushController(createTransaction(NfcScreen()))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION) {
            // An empty result array means the request was interrupted, so nothing happens and the
            // user must tap the row again.
            if (grantResults.isNotEmpty()) {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // Running the item callback again repeats the NFC-enabled and permission
                    // checks, so NfcScreen opens only once both pass.
                    nfcItem.callback.invoke()
                }
            }

        }
    }

    /**
     * Picks one of three states: no adapter gives the "no NFC" text, an adapter that is off reuses
     * the "switch on" dialog title, and an adapter that is on shows On or Off from the "nfc_state"
     * setting. Missing resources give an empty string.
     */
    private fun getNfcStateText(): String {
        val nfcAdapter = AppUtils.getNfcAdapter(activity)
        return if (nfcAdapter == null) {
            resources?.getString(R.string.no_nfc)  ?: ""
        } else if (!nfcAdapter.isEnabled) {
            resources?.getString(R.string.nfc_dialog_switch_on_title) ?: ""
        } else {
            if (SettingsStore.getSetting(activity, "nfc_state").toBoolean()) {
            resources?.getString(R.string.on) ?: ""
        } else {
            resources?.getString(R.string.off) ?: ""
        }
        }
    }

    /**
     * Shows On if any start-up trigger is active. The schedule flag counts only when at least one
     * schedule exists, so the flag alone with an empty list still shows Off.
     */
    private fun getAutoStartupText(): String {
        val autoStartup = SettingsStore.getSetting(activity, "auto_startup").toBoolean()
        val workWhileCharging = SettingsStore.getSetting(activity, "work_while_charging").toBoolean()
        val workBySchedule = SettingsStore.getSetting(activity, "work_by_schedule").toBoolean()
        val schedule = SettingsStore.getSchedules(activity)

        return if (autoStartup || workWhileCharging || (workBySchedule && schedule.isNotEmpty())) {
            resources?.getString(R.string.on) ?: ""
        } else {
            resources?.getString(R.string.off) ?: ""
        }
    }

    private fun getDataAcquisitionModeText(): String {
        // The stored mode is an index into the data_acquisition_modes array. Mode 1 adds the
        // timeout, so a timeout of 5 adds " (5" plus the minutes string and ")". Mode 2 adds the
        // names of the enabled motion detectors.
        val dataAcquisitionMode = SettingsStore.getSetting(activity, "data_collection_mode").toInt()
        val modesArr = resources!!.getStringArray(R.array.data_acquisition_modes)
        var dataAcquisitionModeText = modesArr[dataAcquisitionMode]
        if (dataAcquisitionMode == 1) {
            dataAcquisitionModeText +=
                    " (${SettingsStore.getSetting(activity, "data_collection_timeout").toInt()}${resources?.getString(R.string.min)})"
        } else if (dataAcquisitionMode == 2) {
            val motionDetectors = SettingsStore.getSetting(activity, "motion_detectors").toInt()
            // A value of 0 means no detectors are enabled, so nothing is appended.
            if (motionDetectors > 0) {
                val sb = StringBuilder()
                val detectors = resources?.getStringArray(R.array.motion_detectors) ?: arrayOf()
                // each set bit of motionDetectors enables the detector with that index
                for (i in detectors.indices) {
                    // Tests bit i, so motionDetectors = 5 (binary 101) with three detector names
                    // selects indices 0 and 2 and builds " (name0, name2".
                    if (motionDetectors shr i and 0x00000001 != 0)
                        if (sb.isEmpty()) {
                            sb.append(" (").append(detectors[i])
                        } else {
                            sb.append(", ").append(detectors[i])
                        }
                }
                // The closing bracket is added once, after the loop.
                sb.append(")")

                dataAcquisitionModeText += sb.toString()
            }
        }
        return dataAcquisitionModeText
    }

    private fun getDataSendingModeText(): String {
        // Same scheme as the acquisition summary: the mode indexes data_sending_modes, and mode 1
        // adds the sending timeout in minutes.
        val dataSendingMode = SettingsStore.getSetting(activity, "data_sending_mode").toInt()
        val modesArr = resources!!.getStringArray(R.array.data_sending_modes)
        var dataSendingModeText = modesArr[dataSendingMode]!!
        if (dataSendingMode == 1) {
            dataSendingModeText +=
                    " (${SettingsStore.getSetting(activity, "data_sending_timeout").toInt()}${resources?.getString(R.string.min)})"
        }
        return dataSendingModeText
    }

    companion object {
        /**
         * Identifies the location permission request when onRequestPermissionsResult is called.
         */
        private const val PERMISSION_REQ_CODE_ACCESS_FINE_LOCATION = 90
    }
}
