/*
 * Builds the data collection settings list and shows extra entries that depend on the stored
 * "data_collection_mode": mode 1 adds a timeout entry, and mode 2 adds a motion detector picker, a
 * motion timeout and a continuous detection switch. getItems creates both extra lists, and
 * applyModeItems swaps them in and out of the adapter whenever the mode changes. Motion detectors
 * are kept as a bitmask string under "motion_detectors": the dialog writes it, and the summary
 * builder turns it back into text.
 */
package com.jalberix.wiatag.ui.datacollection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.gammagps.gammatag.R
import com.google.android.gms.common.ConnectionResult
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.prefs.SettingsStore

class DataCollectionScreen : BaseSettingsController() {


    /**
     * Element 0 must stay the motion detector item, because the dialog's OK handler casts element
     * 0 to TitleSummaryIconItem to refresh its summary.
     */
    private lateinit var smartModeAdditionalItems: ArrayList<SettingsItem>
    private lateinit var timeoutModeAdditionalItems: ArrayList<SettingsItem>

    override fun getTitle(): String? {
        return resources?.getString(R.string.data_collection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)
        // Runs after super so the adapter exists. It reads both lateinit lists, so getItems must
        // already have assigned them; otherwise Kotlin throws
        // UninitializedPropertyAccessException.
        applyModeItems()
        return view

    }

    override fun getItems(): ArrayList<SettingsItem> {
        val motionDetectors = resources?.getString(R.string.motion_detection)
        val motionDetectorsDetectTitle = resources?.getString(R.string.motion_detection_timeout)
        // The summary is the stored timeout, a space, then the R.string.min text, read fresh each
        // time the summary is drawn.
        val motionDetectorsDetectFunction = { _: Context -> SettingsStore.getSetting(activity, "motion_detectors_timeout") + ' ' + resources?.getString(R.string.min).toString() }
        // The validator accepts only positive integers. Non-numeric input becomes 0 through
        // toIntOrNull and is rejected, so "0" and "abc" fail while "3" passes.
        val motionDetectionTimeout = TitleSummaryEditTextItem(motionDetectorsDetectTitle, "motion_detectors_timeout", { it: String -> (it.toIntOrNull() ?: 0) > 0 }, {}, motionDetectorsDetectFunction, InputType.TYPE_CLASS_NUMBER)
        // The timeout can be edited only while continuous detection is off. toBoolean gives true
        // only for "true" in any letter case, so a missing or other value keeps the item enabled.
        motionDetectionTimeout.enabledCheck = { !SettingsStore.getSetting(activity, "detect_motion_continuously").toBoolean() }

        val motionDetectorsFunction = { showMotionDetectorsDialog() }
        // This summary is computed once, when the items are built. The dialog's OK handler
        // replaces it after the mask changes.
        val motionDetector = TitleSummaryIconItem(motionDetectors, null, motionDetectorsFunction, buildMotionDetectorsSummary())
        val continuousModeTitle = resources?.getString(R.string.detect_motion_continuously)
        val continuousModeSummaryFunction = { resources?.getString(R.string.takes_more_battery_life) }
        // Refreshing the whole adapter makes the timeout item re-run its enabledCheck once the
        // switch flips.
        val continuousModeFunction: (Boolean) -> Unit = { _ -> adapter?.notifyDataSetChanged() }
        val continuousModeDetect = TitleSummarySwitchItem(continuousModeTitle, "detect_motion_continuously", continuousModeSummaryFunction, continuousModeFunction)

        // The order here fixes index 0 as the motion detector item that the dialog relies on.
        smartModeAdditionalItems = arrayListOf(motionDetector, motionDetectionTimeout, continuousModeDetect)

        val timeoutTitle = resources?.getString(R.string.timeout)
        val timeoutSummaryFunction = { _: Context -> SettingsStore.getSetting(activity, "data_collection_timeout") + ' ' + resources?.getString(R.string.min).toString() }
        // This check needs a value above 1, so "1" is rejected and "2" is accepted, unlike the
        // motion timeout, which accepts 1.
        val timeoutDetect = TitleSummaryEditTextItem(timeoutTitle, "data_collection_timeout", { it: String -> (it.toIntOrNull() ?: 0) > 1 }, {}, timeoutSummaryFunction, InputType.TYPE_CLASS_NUMBER)
        timeoutModeAdditionalItems = arrayListOf(timeoutDetect)

        val result = arrayListOf<SettingsItem>()

        val title = resources?.getString(R.string.data_collection)
        result.add(TitleItem(title))


        val modeTitle = resources?.getString(R.string.data_collection_title)
        val modes = resources?.getStringArray(R.array.data_acquisition_modes)?.toList()
        // Picking a mode rebuilds the extra entries from the newly stored value.
        val modeFunction = {
            applyModeItems()
        }
        val mode = TitleSummaryIconListItem(modeTitle, null, modes, "data_collection_mode", modeFunction)

        result.add(mode)

        return result
    }

    private fun applyModeItems() {
        // Both sets are removed first, so switching modes leaves no items from the old mode and
        // adds none twice.
        adapter?.removeAll(smartModeAdditionalItems.union(timeoutModeAdditionalItems))

        // toInt throws on a non-numeric stored value. Any value other than 1 or 2 leaves only the
        // title and the mode selector.
        when (SettingsStore.getSetting(activity, "data_collection_mode").toInt()) {
            // timeout mode
            1 -> {
                adapter?.addAll(timeoutModeAdditionalItems)
            }
            // smart mode
            2 -> {
                adapter?.addAll(smartModeAdditionalItems)
            }
        }
    }

    private fun showMotionDetectorsDialog() {
        val sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val builder = AlertDialog.Builder(activity as Context)
        val inflater = activity?.layoutInflater
        val dialogLayout = inflater?.inflate(R.layout.dialog_choose_motion_detection, null)
        builder.setView(dialogLayout)

        val alertDialog = builder.create()

        // The loop below fills this container, and the OK handler reads it back by child position.
        val container = dialogLayout?.findViewById<View>(R.id.motion_detectors_container) as LinearLayout

        val detectors = resources?.getStringArray(R.array.motion_detectors) ?: arrayOf()
        // bit i of the mask marks detector i as enabled
        val currentMask = SettingsStore.getSetting(activity, "motion_detectors").toInt()

        // One row is added per detector name, in array order, so row index i matches bit i of the
        // mask.
        for (i in detectors.indices) {
            val childView = LayoutInflater.from(activity).inflate(R.layout.view_text_checkbox, null)
            val checkbox = childView.findViewById<View>(R.id.checkbox) as CheckBox
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources?.getDimensionPixelSize(R.dimen.settings_secondary_item_height) ?: 0)
            childView.layoutParams = params
            (childView.findViewById<View>(R.id.text) as TextView).text = detectors[i]

            // Tapping anywhere on the row toggles its checkbox, not just tapping the box itself.
            childView.findViewById<View>(R.id.item_text_checkbox).setOnClickListener { checkbox.isChecked = !checkbox.isChecked }
            // An unavailable detector only gets a "not available" note, and its checkbox can still
            // be toggled and saved.
            if (resources?.getString(R.string.activity_recognition) == detectors[i] && com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                val secondaryText = childView.findViewById<TextView>(R.id.secondary_text)
                secondaryText.visibility = View.VISIBLE
                secondaryText.text = resources?.getString(R.string.not_available)
            }
            if (resources?.getString(R.string.accelerometer) == detectors[i] && sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                val secondaryText = childView.findViewById<TextView>(R.id.secondary_text)
                secondaryText.visibility = View.VISIBLE
                secondaryText.text = resources?.getString(R.string.not_available)
            }
            if (resources?.getString(R.string.significant_motion_sensor) == detectors[i] && sensorManager?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) == null) {
                val secondaryText = childView.findViewById<TextView>(R.id.secondary_text)
                secondaryText.visibility = View.VISIBLE
                secondaryText.text = resources?.getString(R.string.not_available)
            }
            // The last row hides its divider, so no border sits below the list.
            if (i == detectors.size - 1) {
                childView.findViewById<View>(R.id.horizontal_border).visibility = View.GONE
            }

            // For example, a mask of 5 (binary 101) checks rows 0 and 2 and leaves row 1
            // unchecked.
            if (currentMask shr i and 1 != 0) {
                checkbox.isChecked = true
            }

            container.addView(childView)
        }



        // Cancel closes the dialog without writing anything, so checkbox changes are dropped.
        dialogLayout!!.findViewById<View>(R.id.cancel).setOnClickListener { alertDialog.cancel() }
        dialogLayout.findViewById<View>(R.id.ok).setOnClickListener {
            // The mask is rebuilt from the checkboxes by child position. With rows 0 and 1 checked
            // it becomes 1 | 2 = 3, which is stored as "3".
            val numChildren = container.childCount
            var newMask = 0
            for (i in 0 until numChildren) {
                val checkbox = container.getChildAt(i).findViewById<View>(R.id.checkbox) as CheckBox
                if (checkbox.isChecked) newMask = newMask or (1 shl i)
            }
            SettingsStore.setSetting(activity, "motion_detectors", newMask.toString())
            (smartModeAdditionalItems[0] as TitleSummaryIconItem).summary = buildMotionDetectorsSummary()
            // The row to redraw is found by the item's position in the adapter, with 0 used when
            // the adapter is null.
            adapter?.notifyItemChanged(adapter?.items?.indexOf(smartModeAdditionalItems[0]) ?: 0)
            alertDialog.cancel()
        }

        alertDialog.show()
    }

    /**
     * Joins the names of the detectors whose bits are set. With detectors [A, B, C] and mask 6
     * (binary 110) the result is "B, C". A mask of 0 gives an empty string.
     */
    private fun buildMotionDetectorsSummary(): String {
        val stringBuilder: StringBuilder = StringBuilder()
        val detectors = resources?.getStringArray(R.array.motion_detectors) ?: arrayOf()
        val currentMask = SettingsStore.getSetting(activity, "motion_detectors").toInt()

        for (i in detectors.indices) {
            val value = detectors[i]
            if (currentMask shr i and 1 != 0) {
                stringBuilder.append(value).append(", ")
            }
        }

        var motionDetectorsValueStr = stringBuilder.toString()
        // Removes the trailing ", " added after the last selected name.
        if (motionDetectorsValueStr.endsWith(", ")) motionDetectorsValueStr = motionDetectorsValueStr.substring(0, motionDetectorsValueStr.length - 2)

        return motionDetectorsValueStr
    }
}
