/*
 * Base holder for settings rows that dims and disables the row when the item's enabled check fails
 * and applies its optional title color.
 */
package com.jalberix.wiatag.ui.items.base

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.gammagps.gammatag.R

abstract class BaseItemHolder<T : SettingsItem>(view: View) : RecyclerView.ViewHolder(view) {

	open fun bind(item: T) {
		itemView.alpha = if (item.enabledCheck()) 1f else 0.4f
		itemView.isEnabled = item.enabledCheck()
		// Only a TextView with id title is recolored; a layout without one is left alone.
		item.titleColor?.let {
			itemView.findViewById<View>(R.id.title)
					?.let { titleView -> (titleView as? TextView)?.setTextColor(it) }
		}
	}
}
