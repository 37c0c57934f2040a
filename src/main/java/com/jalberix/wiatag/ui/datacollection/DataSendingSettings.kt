package com.jalberix.wiatag.ui.datacollection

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
        // Built once so onChoose can remove and re-add this same instance. Empty or non-numeric
        // input counts as 0 and fails validation.
        val timeout = TitleSummaryEditTextItem(
            title = resources?.getString(R.string.timeout),
            key = "data_sending_timeout",
            validateCheck = { (it.toIntOrNull() ?: 0) > 0 },
            summary = {
                SettingsStore.getSetting(context, "data_sending_timeout") + " " +
                        resources?.getString(R.string.min)
            },
            inputType = 2
        )
        return arrayListOf(
            TitleItem(resources?.getString(R.string.data_sending)),
            TitleSummaryIconListItem(
                title = resources?.getString(R.string.data_sending_title),
                icons = null,
                items = resources?.getStringArray(R.array.data_sending_modes)?.toList(),
                key = "data_sending_mode",
                onChoose = {
                    // The timeout item is only shown while mode "1" is selected
                    view?.removeAll(items = arrayListOf(timeout))
                    if (SettingsStore.getSetting(context, "data_sending_mode") == "1") {
                        // Index 2 puts the timeout right under the mode list, above the roaming
                        // switch. The removal just before stops a repeated choice of mode "1" from
                        // adding a second copy.
                        view?.addItem(settingsItem = timeout, index = 2)
                    }
                }
            ),
            TitleSummarySwitchItem(
                title = resources?.getString(R.string.work_in_roaming),
                key = "send_data_in_roaming",
                summary = {
                    resources?.getString(R.string.work_in_roaming_description)
                }
            )
        ).apply {
            if (SettingsStore.getSetting(context, "data_sending_mode") == "1") {
                // This matches onChoose, so a stored mode "1" shows the timeout at the same
                // position when the list is first built.
                add(2, timeout)
            }
        }
    }
}
