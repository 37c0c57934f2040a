/*
 * Builds the server settings screen: a title row plus editable host and port rows, each stored
 * under its own preference key and guarded by an input check.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.util.Patterns
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryEditTextItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController

class ServerSettings : BaseSettingsController() {

    private lateinit var hostItem: TitleSummaryEditTextItem
    private lateinit var portItem: TitleSummaryEditTextItem

    override fun getTitle(): String? {
        return resources?.getString(R.string.server)
    }

    override fun getItems(): ArrayList<SettingsItem> {
        // The host must match either the IP address pattern or the domain name pattern from
        // android.util.Patterns.
        hostItem = TitleSummaryEditTextItem(
            title = resources!!.getString(R.string.host),
            preferenceKey = "server_host",
            isValid = { input -> Patterns.IP_ADDRESS.matcher(input).matches() || Patterns.DOMAIN_NAME.matcher(input).matches() }
        )
        // Non-numeric input maps to -1 and fails, so "8080" passes while "0", "abc" and "70000"
        // fail.
        portItem = TitleSummaryEditTextItem(
            title = resources?.getString(R.string.port)!!,
            preferenceKey = "server_port",
            isValid = { input -> (input.toIntOrNull() ?: -1) in 1..65535 },
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        )
        return arrayListOf(
            TitleItem(resources!!.getString(R.string.server)),
            hostItem,
            portItem
        )
    }
}
