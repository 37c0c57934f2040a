/*
 * Pairs a holder factory with binding, so each settings item type creates and binds its own
 * holder.
 */
package com.jalberix.wiatag.ui.items.base

import android.view.ViewGroup

abstract class ItemDelegate<T : BaseItemHolder<in K>, K : SettingsItem>(private val factory: (parent: ViewGroup) -> T) {

	fun create(parent: ViewGroup): T {
		return factory(parent)
	}

	fun bind(holder: T, item: K) {
		holder.bind(item)
	}
}
