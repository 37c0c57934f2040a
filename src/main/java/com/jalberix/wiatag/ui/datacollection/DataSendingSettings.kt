/*
 * Builds the data-sending settings screen: a header, a mode list and a roaming switch, plus a
 * timeout field that is shown only while the stored mode is "1". The initial build and the mode
 * list's update callback both apply that rule, so the timeout item appears or disappears as the
 * mode changes.
 */
package com.jalberix.wiatag.ui.datacollection

import android.text.InputType
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.prefs.SettingsStore

class DataSendingSettings : BaseSettingsController() {

    override fun getTitle(): String? {
        return resources?.getString(R.string.data_sending)
    }

    override fun getItems(): ArrayList<SettingsItem> {
        // Created once so the callback removes the same instance it inserts. Empty or non-numeric
        // input counts as 0 and fails validation, so only positive whole numbers pass; for
        // example, "0" fails and "5" passes.
        val timeout = TitleSummaryEditTextItem(
            title = resources?.getString(R.string.timeout),
            preferenceKey = "data_sending_timeout",
            isValid = { (it.toIntOrNull() ?: 0) > 0 },
            summaryProvider = {
                SettingsStore.getSetting(activity, "data_sending_timeout") + " " +
                        resources?.getString(R.string.min)
            },
            inputType = InputType.TYPE_CLASS_NUMBER
        )
        return arrayListOf(
            TitleItem(resources?.getString(R.string.data_sending)),
            TitleSummaryIconListItem(
                title = resources?.getString(R.string.data_sending_title),
                icon = null,
                values = resources?.getStringArray(R.array.data_sending_modes)?.toList(),
                preferenceKey = "data_sending_mode",
                updateCallback = {
                    // The timeout item is only shown while mode "1" is selected
                    adapter?.removeAll(arrayListOf(timeout))
                    if (SettingsStore.getSetting(activity, "data_sending_mode") == "1") {
                        // Index 2 places the field directly after the mode list, since the header
                        // sits at 0 and the list at 1. Removing it first keeps repeated selections
                        // of mode "1" from adding a duplicate.
                        adapter?.addItem(timeout, 2)
                    }
                }
            ),
            TitleSummarySwitchItem(
                title = resources?.getString(R.string.work_in_roaming),
                preferenceKey = "send_data_in_roaming",
                summaryProvider = {
                    resources?.getString(R.string.work_in_roaming_description)
                }
            )
        ).apply {
            // Applies the same rule as the callback, so the screen opens with the timeout already
            // shown when the saved mode is "1".
            if (SettingsStore.getSetting(activity, "data_sending_mode") == "1") {
                add(2, timeout)
            }
        }
    }
}
