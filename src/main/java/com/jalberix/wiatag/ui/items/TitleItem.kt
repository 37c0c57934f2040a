package com.jalberix.wiatag.ui.items

import com.jalberix.wiatag.ui.settings.adapter.base.ViewType

data class TitleItem(
        val title: String?
) : ViewType() {

    /**
     * Must match the TitleDelegate number in SettingsAdapter.
     */
    override fun viewType() = 1
}
