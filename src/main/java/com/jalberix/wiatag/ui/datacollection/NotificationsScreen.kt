/*
 * Builds the notifications settings page and a checkbox dialog for background-mode events. The
 * page has a heading and an item that opens the dialog; below Android O it also has a switch for
 * an app-status notification. The dialog reads each checkbox from SettingsStore and, on OK, writes
 * every checkbox back. It restarts the tracking service only if the service is running and at
 * least one state changed.
 */
package com.jalberix.wiatag.ui.datacollection

import android.content.Context
import android.os.Build
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.core.TrackingService
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.prefs.SettingsStore

class NotificationsScreen : BaseSettingsController() {

    override fun getTitle() = resources?.getString(R.string.notifications)
    /**
     * Position i must match entry i of R.array.background_notifications, because the dialog uses
     * the same index for the label and the setting key; a longer array would go past the end of
     * this list.
     */
    private val notificationKeys = listOf("notification_invalid_credentials",
            "notification_connection_error",
            "notification_location_determination_error")

    override fun getItems(): ArrayList<SettingsItem> {


        val items = arrayListOf(
                TitleItem(resources?.getString(R.string.notifications)),
                TitleSummaryIconItem(resources?.getString(R.string.background_mode_events),
                        callback = { showBackgroundNotificationsDialog() }, summary = resources?.getString(R.string.background_mode_events_description))
        )
        // From Android O on, the status switch is left out; below that, it is inserted at index 1,
        // between the heading and the dialog item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            items.add(1, TitleSummarySwitchItem(resources?.getString(R.string.show_app_status),
                    "notification_app_status",
                    summaryProvider = {
                        resources?.getString(R.string.show_app_status_description,
                                resources?.getString(R.string.app_name))
                    },
                    updateCallback = { _ ->

                        if (TrackingService.isRunning(activity))
                            App.restartTrackingService(activity)
                    }))
        }
        return items
    }

    private fun showBackgroundNotificationsDialog() {
        val dialog = AlertDialog.Builder(activity as Context)
        val customView = activity?.layoutInflater?.inflate(R.layout.dialog_choose_background_notifications, null)
        dialog.setView(customView)
        val alertDialog = dialog.create()
        val checkboxContainer = customView?.findViewById<View>(R.id.background_mode_events_container) as LinearLayout
        val notifications = resources?.getStringArray(R.array.background_notifications)
        // Each row appends "true" or "false" in order, for example "truefalsefalse". The OK
        // handler builds the same kind of text to detect whether anything changed.
        var initialStates = StringBuilder()
        // Throws if resources is null, since both the labels and the row count come from this
        // array.
        notifications!!.indices.forEach {
            LayoutInflater.from(activity).inflate(R.layout.view_2linestext_checkbox, null).apply {
                val itemCheckBox = findViewById<View>(R.id.checkbox) as CheckBox
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        this@NotificationsScreen.resources?.getDimensionPixelSize(R.dimen.settings_secondary_item_height)!!)
                findViewById<TextView>(R.id.text).text = notifications[it]
                // Tapping anywhere on the row flips the checkbox, not only the box itself.
                findViewById<View>(R.id.item_text_checkbox).setOnClickListener {
                    itemCheckBox.isChecked = !itemCheckBox.isChecked
                }
                // The last row hides its divider line.
                if (it == notifications.size - 1) {
                    findViewById<View>(R.id.horizontal_border).visibility = View.GONE
                }
                itemCheckBox.isChecked = SettingsStore.getSetting(activity, notificationKeys[it]).toBoolean()
                initialStates.append(itemCheckBox.isChecked)
                checkboxContainer.addView(this)
            }
        }
        customView!!.findViewById<View>(R.id.cancel).setOnClickListener { alertDialog.cancel() }
        customView.findViewById<View>(R.id.ok).setOnClickListener {
            var newStates = StringBuilder()
            // This assumes the container's children are exactly the rows added above, in the same
            // order, so child i maps to notificationKeys[i].
            for (i in 0 until checkboxContainer.childCount) {
                val currentCheckbox = (checkboxContainer.getChildAt(i).findViewById<View>(R.id.checkbox) as CheckBox).isChecked
                SettingsStore.setSetting(activity, notificationKeys[i], currentCheckbox.toString())
                newStates.append(currentCheckbox)
            }
            // Example: the start state "truefalsefalse" and the OK state "truetruefalse" differ,
            // so a running service is restarted. If the text is identical, nothing is restarted,
            // although the settings are still rewritten.
            if (initialStates.toString() != newStates.toString()
                    && TrackingService.isRunning(activity))
                App.restartTrackingService(activity)
            // The dialog is closed through cancel() on both buttons; the settings are saved only
            // by the OK path above.
            alertDialog.cancel()
        }
        alertDialog.show()
    }
}
