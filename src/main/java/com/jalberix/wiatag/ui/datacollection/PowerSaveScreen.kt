/*
 * Builds a settings screen with one on/off switch for power saving at low battery. The screen
 * title, the section header and the switch label all use the power_save_mode string.
 */
package com.jalberix.wiatag.ui.datacollection

import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem

class PowerSaveScreen : BaseSettingsController() {

    /**
     * Gives null while resources is null, because each string lookup here goes through resources?.
     */
    override fun getTitle() = resources?.getString(R.string.power_save_mode)

    /**
     * A single switch stored under "power_save_mode_at_low_battery". The section header reuses the
     * switch label.
     */
    override fun getItems(): ArrayList<SettingsItem> = arrayListOf(TitleItem(resources?.getString(R.string.power_save_mode)),
            TitleSummarySwitchItem(resources?.getString(R.string.power_save_mode),
                    "power_save_mode_at_low_battery",
                    summaryProvider = { resources?.getString(R.string.enable_power_save_mode_when_battery_is_low) }
            ))
}
