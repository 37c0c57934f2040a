/*
 * Builds the settings list for message filtration: a maximum-accuracy entry, then a switch that
 * gates four thresholds (minimum time, minimum distance, course change and speed change), each
 * stored under a string key in SettingsStore. The summary, save and read lambdas that getItems
 * creates call SettingsStore and UnitConverter only when an item invokes them, so they see the
 * current usUnits flag and the stored values. Distance, accuracy and speed values pass through
 * UnitConverter with usUnits on both save and read, while time and course are stored as typed. The
 * four threshold items share one enabled check that reads the "enable_filtration" key.
 */
package com.jalberix.wiatag.ui.datacollection

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UnitConverter
import com.jalberix.wiatag.util.prefs.SettingsStore

class FiltrationScreen : BaseSettingsController() {
    /**
     * The four threshold items are fields rather than locals so that getItems can give them the
     * shared enabledCheck before putting them in the returned list; they are lateinit and assigned
     * only inside getItems.
     */
    private lateinit var minTime: TitleSummaryEditTextItem
    private lateinit var minDist: TitleSummaryEditTextItem
    private lateinit var courseChange: TitleSummaryEditTextItem
    private lateinit var speedChange: TitleSummaryEditTextItem
    /**
     * Imperial-unit flag, false until createView runs. It decides which description strings
     * getItems picks, and it is the flag handed to every UnitConverter call in the lambdas.
     */
    private var usUnits: Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Set before delegating to super.createView, so the flag reflects the activity's unit
        // preference each time the view is created.
        usUnits = AppUtils.isImperialUnits(activity)
        return super.createView(inflater, container)
    }

    override fun getTitle(): String? = resources?.getString(R.string.filtration)

    override fun getItems(): ArrayList<SettingsItem> {
        // The third lambda returns true only for text that parses as a non-negative Int, because
        // ?: binds tighter than >=. For example, "15" gives true, "-3" gives false, and "abc"
        // falls back to -1 and gives false. Every edit item here uses the same check. The summary
        // shows the stored value followed by the localized seconds string.
        minTime = TitleSummaryEditTextItem(
            resources?.getString(R.string.min_time), "filtration_min_time",
            {it.toIntOrNull() ?: -1 >= 0}, summaryProvider = {"${SettingsStore.getSetting(
                activity, "filtration_min_time")} ${resources?.getString(R.string.second)}"},
            inputType = InputType.TYPE_CLASS_NUMBER,
            description = resources?.getString(R.string.min_time_description))

        // On save, the typed number is converted with the foot type and usUnits before it is
        // stored. getValue converts the stored value with the meter type and truncates it with
        // toInt, so a converted 10.7 shows as "10" in the editor. The summary formats the stored
        // value as meters.
        minDist = TitleSummaryEditTextItem(
            resources?.getString(R.string.min_distance), "filtration_min_distance",
            {it.toIntOrNull() ?: -1 >= 0}, summaryProvider = {
                UnitConverter.formatValue(activity, UnitConverter.UnitType.meter, usUnits,
                    SettingsStore.getSetting(it, "filtration_min_distance").toDouble(), true)
            },
            inputType = InputType.TYPE_CLASS_NUMBER,
            onSaveCallback = { context, text -> SettingsStore.setSetting(
                context,
                "filtration_min_distance",
                UnitConverter.convertToAlternative(
                    UnitConverter.UnitType.foot, text.toDouble(), usUnits).toString())},
            getValue = {
                UnitConverter.convertToAlternative(
                    UnitConverter.UnitType.meter,
                    SettingsStore.getSetting(it, "filtration_min_distance")
                        .toDouble(), usUnits).toInt().toString()
            },
            description = resources?.getString(
                if (usUnits) R.string.min_distance_description_us else R.string.min_distance_description
            )
        )

        // Stored and shown as typed, with no unit conversion and the localized degree string
        // appended.
        courseChange = TitleSummaryEditTextItem(
            resources?.getString(R.string.change_in_course), "filtration_change_in_course",
            {it.toIntOrNull() ?: -1 >= 0}, summaryProvider = {"${SettingsStore.getSetting(
                it, "filtration_change_in_course")} ${resources?.getString(R.string.degree)}"},
            inputType = InputType.TYPE_CLASS_NUMBER,
            description = resources?.getString(R.string.change_in_course_description))

        // Follows the same save and read pattern as minimum distance, but uses miles per hour on
        // save and kilometers per hour on read and in the summary. toInt truncates the value shown
        // in the editor.
        speedChange = TitleSummaryEditTextItem(
            resources?.getString(R.string.change_in_speed), "filtration_change_in_speed",
            {it.toIntOrNull() ?: -1 >= 0},
            summaryProvider = {
                UnitConverter.formatValue(activity, UnitConverter.UnitType.kilometersPerHour, usUnits,
                    SettingsStore.getSetting(it, "filtration_change_in_speed").toDouble(), true)
            },
            inputType = InputType.TYPE_CLASS_NUMBER,
            onSaveCallback = { context, text -> SettingsStore.setSetting(
                context,
                "filtration_change_in_speed",
                UnitConverter.convertToAlternative(UnitConverter.UnitType.milesPerHour,
                    text.toDouble(), usUnits).toString())},
            getValue = {
                UnitConverter.convertToAlternative(
                    UnitConverter.UnitType.kilometersPerHour,
                    SettingsStore.getSetting(it, "filtration_change_in_speed")
                        .toDouble(), usUnits).toInt().toString()
            },
            description = resources?.getString(
                if (usUnits) R.string.change_in_speed_description_us else R.string.change_in_speed_description
            )
        )

        // The lambda reads the setting on every call, so each check sees the switch's latest
        // stored value. toBoolean yields true only for "true" ignoring case, and any other string
        // disables the items.
        val checkIsEnabled = {SettingsStore.getSetting(activity, "enable_filtration").toBoolean()}
        minTime.enabledCheck = checkIsEnabled
        minDist.enabledCheck = checkIsEnabled
        courseChange.enabledCheck = checkIsEnabled
        speedChange.enabledCheck = checkIsEnabled

        // Order is the validity title, the max-accuracy entry (same foot/meter conversion and
        // truncation as minimum distance, but not given the shared enabledCheck), the filtration
        // title, the switch, then the four threshold items.
        return arrayListOf(
            TitleItem(resources?.getString(R.string.messages_validity)),
            TitleSummaryEditTextItem(
                resources?.getString(R.string.max_accuracy), "filtration_max_accuracy",
                {it.toIntOrNull() ?: -1 >= 0}, summaryProvider = {
                    UnitConverter.formatValue(activity, UnitConverter.UnitType.meter, usUnits,
                        SettingsStore.getSetting(activity, "filtration_max_accuracy").toDouble(), true)
                },
                inputType = InputType.TYPE_CLASS_NUMBER,
                onSaveCallback = { context, text -> SettingsStore.setSetting(
                    context,
                    "filtration_max_accuracy",
                    UnitConverter.convertToAlternative(UnitConverter.UnitType.foot, text.toDouble(), usUnits).toString())},
                getValue = {
                    UnitConverter.convertToAlternative(
                        UnitConverter.UnitType.meter,
                        SettingsStore.getSetting(it, "filtration_max_accuracy")
                            .toDouble(), usUnits).toInt().toString()
                },
                description = resources?.getString(
                    if (usUnits) R.string.max_accuracy_description_us else R.string.max_accuracy_description
            )),
            TitleItem(resources?.getString(R.string.filtration)),
            TitleSummarySwitchItem(resources?.getString(R.string.filtration_of_messages),
                "enable_filtration", summaryProvider = {resources?.getString(R.string.filter_acquired_data)},
                // toggling filtration changes which items are enabled, so the list is refreshed
                updateCallback = { _ -> adapter?.refreshItems() }
            ),

            minTime, minDist, courseChange, speedChange
        )
    }
}
