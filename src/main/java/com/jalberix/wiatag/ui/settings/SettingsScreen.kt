/*
 * Builds the top-level settings list as an ordered list of section headers and rows that
 * BaseSettingsController displays. Each row carries a click lambda. The global settings row opens
 * SettingsMenu only after an admin password check. Other rows push the user modes screen, send
 * logs by email or open the website. The measure row is a choice list stored under the key
 * "measure". A plugins section is added only when a sensors app intent can be resolved.
 */
package com.jalberix.wiatag.ui.settings

import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.admin.SettingsMenu
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.datacollection.UserModesScreen
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages

class SettingsScreen: BaseSettingsController() {

    /**
     * resources is read with a safe call, so the title is null when the controller has no
     * resources.
     */
    override fun getTitle(): String? {
        return resources?.getString(R.string.settings)
    }

    /**
     * Items are shown in the order they are added, and each TitleItem header comes right before
     * the rows of its section.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        val items = ArrayList<SettingsItem>()
        items.add(TitleItem(resources?.getString(R.string.general_settings)))
        items.add(TitleSummaryIconItem(resources?.getString(R.string.global_settings),
                R.drawable.ic_settings_global,
                {
                    // The push happens inside the DoneCallback, so SettingsMenu opens only when
                    // checkAdminPasswordSimple calls onDone.
                    UiMessages.checkAdminPasswordSimple(activity, object : AppUtils.DoneCallback{
                        override fun onDone() {
                            router.pushController(createTransaction(SettingsMenu()))
                        }
                    })
                },
                summary = resources?.getString(R.string.global_settings_summary)))

        items.add(TitleSummaryIconItem(resources?.getString(R.string.user_modes),
                R.drawable.ic_settings_user_modes,
                {
                    router.pushController(createTransaction(UserModesScreen()))
                },
                summary = resources?.getString(R.string.user_modes_summary)))

        items.add(TitleItem(resources?.getString(R.string.other)))
        // The options come from measure_array and are tied to the key "measure". If resources is
        // null, both the label and the option list are null.
        items.add(TitleSummaryIconListItem(resources?.getString(R.string.measure),
                R.drawable.ic_settings_measure,
                resources?.getStringArray(R.array.measure_array)?.toList(),
                "measure"))
        items.add(TitleSummaryIconItem(resources?.getString(R.string.contact_us),
                R.drawable.ic_settings_contact,
                {
                    AppUtils.sendLogsByEmail(activity)
                }))
        items.add(TitleSummaryIconItem(resources?.getString(R.string.help),
                R.drawable.ic_settings_help,
                {
                    AppUtils.openWebsite(activity)
                }))

        // The same intent is captured by the sensors row lambda below. When it is null, the
        // plugins header and the sensors row are both left out.
        val intent = AppUtils.getSensorsAppIntent(activity)
        if (intent != null) {
            items.add(TitleItem(resources?.getString(R.string.plugins)))
            items.add(TitleSummaryIconItem(resources?.getString(R.string.sensors),
                    R.drawable.ic_settings_plugins, {
                activity?.startActivity(intent) }))

        }
        return items
    }
}
