/*
 * Settings row model whose enabled check is evaluated again on every bind.
 */
package com.jalberix.wiatag.ui.items.base

abstract class SettingsItem {
	abstract fun viewType(): Int

	var enabledCheck: () -> Boolean = { true }

	var titleColor: Int? = null
}
