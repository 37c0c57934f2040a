/*
 * A settings row with a title, an optional icon, a summary and a callback, drawn by the type-2
 * delegate.
 */
package com.jalberix.wiatag.ui.items

import com.jalberix.wiatag.ui.items.base.SettingsItem

data class TitleSummaryIconItem(
        var title: String?,
        var icon: Int? = null,
        var callback: () -> Unit = { },
        var summary: String? = null
) : SettingsItem() {

    override fun viewType() = 2
}
