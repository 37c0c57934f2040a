/*
 * Shows one switch per entry of latest_data_values and keeps their on/off states as bits of one
 * integer stored under "visible_statistics". Each switch reads its bit through valueProvider and
 * sets or clears it in onSaveCallback. A switch cannot be turned on once MAX_STATISTICS bits are
 * already set. The mask is only written to SettingsStore in save().
 */
package com.jalberix.wiatag.ui.datacollection

import android.content.Context
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

class StatisticsScreen : BaseSettingsController() {

    override fun getTitle() = resources?.getString(R.string.latest_data)

    companion object {

        const val MAX_STATISTICS = 4
    }

    // Bit mask of the visible statistics, one bit per item
    private var visibleStatistics = 0
    private val statisticItems = ArrayList<TitleSummarySwitchItem>()

    override fun getItems(): ArrayList<SettingsItem> {
        // Integer.valueOf throws if the stored text is not a decimal integer. Example: "5" sets
        // bits 0 and 2, so the first and third entries start switched on.
        visibleStatistics = Integer.valueOf(SettingsStore.getSetting(activity, "visible_statistics"))
        return ArrayList<SettingsItem>().apply {
            add(TitleItem(resources?.getString(R.string.latest_data)))
            resources?.getStringArray(R.array.latest_data_values)?.forEachIndexed { index, title ->
                statisticItems.add(TitleSummarySwitchItem(title, onSaveCallback = { _: Context, checked: Boolean ->
                    if (checked && isStatisticsLimitReached()) {
                        // When the limit is reached, the bit stays clear. Redrawing the row makes
                        // the switch show the unchanged mask again; if the item is not found, the
                        // fallback index 0 is refreshed.
                        statisticItems[index].forceUpdate = false
                        adapter?.refreshItem(adapter?.items?.indexOf(statisticItems[index]) ?: 0)
                        UiMessages.showToastText(activity, String.format(resources?.getString(R.string.max_n_items)
                                ?: "", MAX_STATISTICS))
                    } else
                        visibleStatistics = AppUtils.setBit(visibleStatistics, index, checked)
                }, valueProvider = {
                            AppUtils.isBitSet(visibleStatistics, index)
                        }))
            }
            addAll(statisticItems)
        }
    }


    // True when the maximum number of statistics is already visible
    private fun isStatisticsLimitReached(): Boolean {

        // valueProvider reads the in-memory mask, so switches turned on but not yet saved count
        // too. With four bits set, the count is 4, which meets MAX_STATISTICS, so a fifth switch
        // is refused.
        var countStatistics = 0
        statisticItems.forEach {
            if (activity != null && it.valueProvider(activity!!))
                countStatistics++
        }
        return countStatistics >= MAX_STATISTICS
    }

    override fun save(): Boolean {
        // The mask is persisted here, before the base class save runs.
        SettingsStore.setSetting(activity, "visible_statistics", visibleStatistics.toString())
        return super.save()
    }

}
