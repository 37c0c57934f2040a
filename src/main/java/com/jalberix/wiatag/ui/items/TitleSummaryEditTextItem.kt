package com.jalberix.wiatag.ui.items

import android.content.Context
import android.text.InputFilter
import com.jalberix.wiatag.ui.settings.adapter.base.ViewType
import com.jalberix.wiatag.util.prefs.Preferences

data class TitleSummaryEditTextItem(
        var title: String?,
        val preferenceKey: String? = null,
        var isValid: (String) -> Boolean = { it.isNotEmpty() },
        var updateCallback: () -> Unit = { },
        var getSummary: (Context) -> String? = { context ->
            preferenceKey?.let { Preferences.readString(context, it) }
        },
        val inputType: Int = -1,
        val onSaveCallback: (Context, String) -> Unit = { context, value ->
            preferenceKey?.let { Preferences.setSetting(context, it, value) }
        },
        val getRawValue: (Context) -> String = {
            if (preferenceKey != null) Preferences.readString(it, preferenceKey) else ""
        },
        val dialogTitle: String? = title,
        val canEdit: () -> Boolean = { true },
        var forceUpdate: Boolean? = null,
        var filters: Array<InputFilter>? = null
) : ViewType() {

    override fun viewType() = 3
}
