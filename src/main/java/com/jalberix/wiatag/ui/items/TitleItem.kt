/*
 * A settings row that shows only a title, drawn by the type-1 delegate.
 */
package com.jalberix.wiatag.ui.items

import com.jalberix.wiatag.ui.items.base.SettingsItem

data class TitleItem(
        val title: String?
) : SettingsItem() {

    override fun viewType() = 1
}
