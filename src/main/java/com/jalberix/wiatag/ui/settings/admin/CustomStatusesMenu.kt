/*
 * Builds a settings screen that lists the custom statuses kept in SettingsStore, each shown by its
 * name with its valuesString as summary, followed by an entry for adding a new status. Tapping any
 * entry pushes a StatusEditScreen: existing statuses pass their list position in a bundle, while
 * the add entry passes null.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.os.Bundle
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.prefs.SettingsStore

class CustomStatusesMenu : BaseSettingsController() {
    override fun getTitle(): String? {
        return resources?.getString(R.string.custom_statuses)
    }

    /**
     * The stored list is read again on each call, so the positions handed to the editor match the
     * list as it stands when the items are built.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        val settingsItems = ArrayList<SettingsItem>()
        settingsItems.add(TitleItem(resources
                ?.getString(R.string.custom_statuses)))
        val statuses = SettingsStore.getStatuses(activity)
        for (statusEntity in statuses) {
            // The editor screen finds the status by its position in the stored list
            val bundle = Bundle()
            bundle.putInt("user_mode_index_bundle", statuses.indexOf(statusEntity))
            settingsItems.add(TitleSummaryIconItem(
                    statusEntity.name,
                    callback = { router.pushController(createTransaction(StatusEditScreen(bundle))) },
                    summary = statusEntity.valuesString))
        }
        settingsItems.add(TitleSummaryIconItem(
                resources?.getString(R.string.new_status),
                R.drawable.ic_settings_add_status,
                { router.pushController(createTransaction(StatusEditScreen(null))) }))
        return settingsItems
    }
}
