/*
 * Shows a titled list of on/off switches, one per optional parameter, each saved under its own
 * preference key and described by a summary string. The screen keeps no state of its own and sets
 * no update callbacks, so toggling one switch never refreshes the other rows.
 */
package com.jalberix.wiatag.ui.datacollection

import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController

/**
 * The preference key strings are what tie each switch to its stored value, so changing a key
 * detaches that switch from anything saved under the old key.
 */
class AdditionalParametersScreen : BaseSettingsController() {
    /**
     * resources is nullable, so the title is null whenever resources is unavailable.
     */
    override fun getTitle(): String? {
        return resources?.getString(R.string.additional_parameters)
    }

    /**
     * Summaries are given as lambdas, so their text is looked up each time the provider is called
     * rather than once when the list is built.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        // List order is display order: the title row first, then the switches. Every key shares
        // the send_parameter_ prefix except the last one, for service messages, which is stored as
        // send_location_service_status.
        return arrayListOf(
                TitleItem(resources?.getString(R.string.additional_parameters)),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.lbs_data),
                        "send_parameter_lbs", summaryProvider = {
                    resources?.getString(R.string.lbs_data_description)
                }
                ),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.provider_name),
                        "send_parameter_provider_name", summaryProvider = {
                    resources?.getString(R.string.provider_name_description)
                }
                ),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.accuracy),
                        "send_parameter_accuracy", summaryProvider = {
                    resources?.getString(R.string.accuracy_description)
                }
                ),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.battery_level),
                        "send_parameter_battery_level", summaryProvider = {
                    resources?.getString(R.string.battery_level_description)
                }
                ),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.last_status),
                        "send_parameter_last_status", summaryProvider = {
                    resources?.getString(R.string.include_status_as_parameter)
                }
                ),
                TitleSummarySwitchItem(
                        resources?.getString(R.string.mock_location),
                        "send_parameter_mock_location", summaryProvider = {
                    resources?.getString(R.string.include_mock_location)
                }
                ),
                TitleSummarySwitchItem(
                    resources?.getString(R.string.service_messages),
                    "send_location_service_status", summaryProvider = {
                    resources?.getString(R.string.service_messages_summary)
                }
                )
        )
    }

}
