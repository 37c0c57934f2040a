/*
 * Builds the NFC settings page: a heading, a switch stored under "nfc_state", and a second switch
 * that can only be used while that stored value reads true. Turning the first switch on or off
 * also turns the NfcActivity component on or off.
 */
package com.jalberix.wiatag.ui.datacollection

import com.gammagps.gammatag.R
import com.jalberix.wiatag.NfcActivity
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.SettingsStore

class NfcScreen : BaseSettingsController() {

    override fun getTitle() = resources?.getString(R.string.use_nfc)

    override fun getItems(): ArrayList<SettingsItem> {

        val sendNfcOnConfirm = TitleSummarySwitchItem(resources?.getString(R.string.send_nfc_confirm),
                "disable_send_nfc_confirm",
                summaryProvider = { resources?.getString(R.string.send_nfc_confirm_summary) }
        ).apply {
            // toBoolean() gives true only for the text "true" in any letter case, so any other
            // stored value keeps this switch disabled.
            enabledCheck = { SettingsStore.getSetting(activity, "nfc_state").toBoolean() }
        }
        // The nfc_state callback refreshes every item so the confirm switch's enabledCheck is read
        // again, then makes NfcActivity's enabled state match the switch.
        return arrayListOf(
                TitleItem(resources?.getString(R.string.use_nfc)),
                TitleSummarySwitchItem(resources?.getString(R.string.use_nfc),
                        "nfc_state",
                        summaryProvider = { resources?.getString(R.string.nfc_option_summary) },
                        updateCallback = { isChecked ->
                            adapter?.refreshItems()
                            AppUtils.setComponentEnabled(activity, NfcActivity::class.java, isChecked)
                        }),
                sendNfcOnConfirm)
    }

}
