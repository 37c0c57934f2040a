/*
 * Describes an editable settings row whose reading, validating and saving are passed in as
 * lambdas, so the row needs no storage of its own.
 */
package com.jalberix.wiatag.ui.items

import android.content.Context
import android.text.InputFilter
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * By default the summary, the current value and saving all go through SettingsStore under
 * preferenceKey; with a null key the summary is null, the value is empty and saving does nothing.
 * The default isValid rejects empty input, and dialogTitle takes title as passed in.
 */
data class TitleSummaryEditTextItem(
        var title: String?,
        val preferenceKey: String? = null,
        var isValid: (String) -> Boolean = { it.isNotEmpty() },
        var updateCallback: () -> Unit = { },
        var summaryProvider: (Context) -> String? = { context ->
            preferenceKey?.let { SettingsStore.getSetting(context, it) }
        },
        val inputType: Int = -1,
        val onSaveCallback: (Context, String) -> Unit = { context, value ->
            preferenceKey?.let { SettingsStore.setSetting(context, it, value) }
        },
        val getValue: (Context) -> String = {
            if (preferenceKey != null) SettingsStore.getSetting(it, preferenceKey) else ""
        },
        val dialogTitle: String? = title,
        val canEdit: () -> Boolean = { true },
        var forceUpdate: Boolean? = null,
        val description: String? = null,
        var filters: Array<InputFilter>? = null
) : SettingsItem() {

    // Drawn by the type-3 delegate.
    override fun viewType() = 3
}
