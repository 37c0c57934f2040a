/*
 * A settings row tied to preferenceKey that offers a set of choices, given either as a map or as a
 * list, and is drawn by the type-5 delegate.
 */
package com.jalberix.wiatag.ui.items

import com.jalberix.wiatag.ui.items.base.SettingsItem

data class TitleSummaryIconListItem(
        var title: String?,
        var icon: Int? = null,
        val entryValues: Map<String, String>?,
        val values: List<String>? = null,
        val preferenceKey: String,
        var updateCallback: () -> Unit = { }
) : SettingsItem() {

    // Takes the choices as a plain list, sets entryValues to null and passes the other arguments
    // through unchanged.
    constructor(title: String?, icon: Int? = null, values: List<String>?, preferenceKey: String, updateCallback: () -> Unit = { }) : this(title, icon, null, values, preferenceKey, updateCallback)

    override fun viewType() = 5
}
