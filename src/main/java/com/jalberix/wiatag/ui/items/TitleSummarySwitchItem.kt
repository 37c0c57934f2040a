/*
 * Models a settings switch row whose state is read and saved through two lambdas that take a
 * Context; by default both use SettingsStore under preferenceKey.
 */
package com.jalberix.wiatag.ui.items

import android.content.Context
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.util.prefs.SettingsStore

data class TitleSummarySwitchItem(
    var title: String?,
    private val preferenceKey: String? = null,
    var summaryProvider: () -> String? = { null },
    var updateCallback: (Boolean) -> Unit = {},
    var canChangeState: () -> Boolean = { true },
    var forceUpdate: Boolean? = null,
    // By default the switch state is stored under preferenceKey, if one is given
    val onSaveCallback: (context: Context, value: Boolean) -> Unit = { context, value ->
        preferenceKey?.let {
            // A null preferenceKey turns this save into a no-op. The value is stored as "true" or
            // "false", and the default reader turns any other text, or a missing key, into false.
            SettingsStore.setSetting(context, it, value.toString())
        }
    },
    val valueProvider: (context: Context) -> Boolean = { context ->
        preferenceKey?.let { SettingsStore.getSetting(context, it).toBoolean() } ?: false
    },
    val icon: Int? = null
) : SettingsItem() {

    override fun viewType(): Int = 4
}
