/*
 * Models a settings row with a nullable title, a map of labelled actions, and lambdas that supply
 * the summary, selection state and callback.
 */
package com.jalberix.wiatag.ui.items

import com.jalberix.wiatag.ui.items.base.SettingsItem

data class TitleSummaryMenuItem(
    var title: String?,
    val menuItems: Map<String, () -> Unit>,
    var summaryProvider: () -> String? = { null },
    var isSelected: () -> Boolean? = { null },
    var callback: () -> Unit = {}
) : SettingsItem() {
    override fun viewType(): Int = 6
}
