/*
 * Settings screen for a single custom status: it edits either an existing entry, picked from the
 * stored status list by index, or a fresh status with default values. The row callbacks write
 * straight into the shared status object. The values dialog replaces that object's value list only
 * when OK is pressed. Changes are saved on back navigation: an edited status is saved with the
 * whole list at once, while a new one is appended and saved only after the user confirms. Deleting
 * removes the status, saves, and then triggers back navigation, which saves the same list again.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.prefs.SettingsStore
import com.jalberix.wiatag.util.LatinInputFilter
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.model.StatusEntity

/**This screen allows to add or edit custom status
 * In case of adding status args == null
 * In case of editing status args != null and args holds the index of edited status item from array*/
class StatusEditScreen(private val args: Bundle?) : BaseSettingsController(args) {

    //Maximum number of values in a custom status
    private val MAX_STATUS_ITEMS = 50

    /**
     * Working copy of the stored list, reloaded on every getItems call; edits to an existing
     * status reach it because status is the same object taken from this list.
     */
    private lateinit var statuses: MutableList<StatusEntity>
    private lateinit var status: StatusEntity
    /**
     * Kept as a field so the values dialog's OK handler can refresh its summary after the values
     * change.
     */
    private lateinit var statusValuesItem: TitleSummaryIconItem

    override fun getTitle(): String? =
            resources?.getString(if (args != null) R.string.custom_statuses else R.string.new_status)

    override fun getItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()

        statuses = SettingsStore.getStatuses(activity).toMutableList()
        // With no args the lookup falls back to -1, so getOrNull gives null and a default status
        // is built. Its values are the localized value word followed by 1, 2 and 3, and it is
        // stamped with the current time in milliseconds.
        status = statuses.getOrNull(args?.getInt("user_mode_index_bundle") ?: -1) ?: StatusEntity(
                resources?.getString(R.string.name),
                resources?.getString(R.string.custom_status_name_parameter),
                listOf(1, 2, 3).map { "${resources?.getString(R.string.value)} $it" },
                System.currentTimeMillis())

        statusValuesItem = TitleSummaryIconItem(
                title = resources?.getString(R.string.values),
                callback = { showValuesDialog() },
                summary = status.valuesString)

        // Every callback below mutates status in place; nothing is written to storage until
        // handleBack or delete.
        items.addAll(listOf(
                TitleItem(title = getTitle()),
                TitleSummaryEditTextItem(
                        title = resources?.getString(R.string.name),
                        getValue = { status.name },
                        onSaveCallback = { _, value -> status.name = value },
                        summaryProvider = { status.name }),
                TitleSummaryEditTextItem(
                        title = resources?.getString(R.string.name_parameter),
                        getValue = { status.nameParameter },
                        onSaveCallback = { _, value -> status.nameParameter = value },
                        summaryProvider = { status.nameParameter },
                        filters = arrayOf<InputFilter>(LatinInputFilter(activity))),
                TitleSummarySwitchItem(
                        title = resources?.getString(R.string.send_status_index),
                        summaryProvider = { resources?.getString(R.string.send_status_index_summary) },
                        onSaveCallback = { _, value -> status.isSendIndex = value },
                        valueProvider = { status.isSendIndex }),
                statusValuesItem))

        //Editing an existing status: it can also be deleted
        if(args != null) {
            // The red delete row exists only in edit mode, so a status that was never stored
            // cannot be deleted.
            items.add(TitleSummaryIconItem(
                    title = resources?.getString(R.string.delete_status),
                    icon = R.drawable.ic_settings_delete_red,
                    callback = { showDeleteConfirmation() })
                    .apply { titleColor = resources?.getColor(R.color.color_red) })
        }

        return items
    }

    //Dialog for editing status values
    private fun showValuesDialog() {
        val builder = AlertDialog.Builder(activity!!)

        val layoutId = R.layout.dialog_status_values
        val dialogView = activity?.layoutInflater?.inflate(layoutId, null)
        builder.setView(dialogView)

        val dialog = builder.create()
        val valuesContainer = dialogView?.findViewById<View>(R.id.status_values_container) as LinearLayout
        val valuesScroll = dialogView.findViewById<View>(R.id.status_values_scroll) as ScrollView

        // One editable row per current value, kept in the same order.
        status.values.forEach { createValueRow(valuesContainer, it) }

        // Cancel never reads the rows back, so any added, deleted or retyped values are thrown
        // away.
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener(CancelClickListener(dialog))

        dialogView.findViewById<View>(R.id.add_value).setOnClickListener({
            // The cap counts rows, not saved values: with 49 rows one more can be added, and at 50
            // a toast reports the limit through the format string.
            if (valuesContainer.childCount < MAX_STATUS_ITEMS) {
                createValueRow(valuesContainer, resources?.getString(R.string.new_value) ?: "")
                // The short delay lets the new row be laid out before scrolling, so the scroll
                // reaches the real bottom.
                valuesScroll.postDelayed({ valuesScroll.fullScroll(ScrollView.FOCUS_DOWN) }, 100)
            } else {
                val message = String.format(resources?.getString(R.string.max_n_items) ?: "", MAX_STATUS_ITEMS)
                UiMessages.showToastText(activity, message)
            }
        })

        dialogView.findViewById<View>(R.id.ok).setOnClickListener({
            val values = mutableListOf<String>()
            // Rows are read in on-screen order. Row delete refuses to remove the last row, so at
            // least one value is always kept.
            for (i in 0..valuesContainer.childCount - 1) {
                val valueView = valuesContainer.getChildAt(i).findViewById<View>(R.id.value) as EditText
                values.add(valueView.text.toString())
            }

            status.values = values
            statusValuesItem.summary = status.valuesString

            // The item summary was changed directly, so the adapter must be told to redraw the
            // list.
            adapter?.notifyDataSetChanged()
            dialog.cancel()
        })

        // The keyboard stays hidden when the dialog opens, and the dialog resizes so rows stay
        // reachable once the keyboard appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
    }

    override fun handleBack(): Boolean {

        //Checking if trying to cancel creation status:
        //args == null -> user create new status
        //args != null -> user edit status and navigate back
        if (args != null) {
            // Edit path: the whole list, including in-place edits, is saved, and then the base
            // back handling runs.
            SettingsStore.saveStatuses(activity, statuses)
        } else {
            //Dialog to "Save new status"
            UiMessages.showTextOkCancelDialog(activity,
                    resources?.getString(R.string.save_status_confirmation),
                    resources?.getString(R.string.save),
                    resources?.getString(R.string.no),
                    object : UiMessages.DialogCallback {
                        override fun onOk() {
                            statuses.add(status)
                            SettingsStore.saveStatuses(activity, statuses)
                            router.popCurrentController()
                        }

                        override fun onCancel() {
                            router.popCurrentController()
                        }
                    })
            // Returning true consumes the back press; both dialog buttons pop the controller
            // themselves, so choosing no drops the new status unsaved.
            return true
        }

        return super.handleBack()
    }

    private fun showDeleteConfirmation() {
        UiMessages.showTextOkCancelDialog(activity,
                resources?.getString(R.string.delete_status_confirmation),
                resources?.getString(R.string.delete),
                resources?.getString(R.string.cancel),
                object : UiMessages.DialogCallback {

                    override fun onOk() {
                        // After removal and save, onBackPressed runs handleBack in edit mode,
                        // which saves the shortened list again and leaves the screen.
                        statuses.remove(status)
                        SettingsStore.saveStatuses(activity, statuses)
                        activity?.onBackPressed()
                    }
                })
    }

    private fun createValueRow(valuesContainer: LinearLayout, value: String) {
        val valueRowLayoutId = R.layout.view_status_value
        val row = LayoutInflater.from(activity).inflate(valueRowLayoutId, null)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                resources?.getDimensionPixelSize(R.dimen.settings_secondary_item_height) ?: 0)
        row.layoutParams = params

        // The separator line is hidden on each value row.
        row.findViewById<View>(R.id.horizontal_border).visibility = View.GONE

        //Set primary color as color for underline "edit status value"
        row.findViewById<EditText>(R.id.value).background.setColorFilter(resources?.getColor(R.color.color_primary)
                ?: Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        row.findViewById<EditText>(R.id.value).setText(value)

        row.findViewById<View>(R.id.delete).setOnClickListener({
            //Minimum one value requires
            if (valuesContainer.childCount > 1) {
                valuesContainer.removeView(row)
            } else {
                UiMessages.showToastText(activity, resources?.getString(R.string.min_1_item))
            }
        })

        valuesContainer.addView(row)
    }

    /**
     * Closes the values dialog without applying edits; used by its Cancel button.
     */
    private class CancelClickListener(private val dialog: AlertDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            dialog.cancel()
        }
    }
}
