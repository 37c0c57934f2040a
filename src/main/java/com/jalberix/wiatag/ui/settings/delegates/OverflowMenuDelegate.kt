/*
 * Binds a settings row whose value is picked from a popup menu anchored at its icon. The summary
 * is the title of the stored setting. Picking an entry writes the matching index or key through
 * SettingsStore, updates the summary and fires the update callback.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.support.v7.widget.PopupMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleSummaryIconListItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate
import com.jalberix.wiatag.util.prefs.SettingsStore

class OverflowMenuDelegate : ItemDelegate<OverflowMenuDelegate.OverflowMenuViewHolder, TitleSummaryIconListItem>(::OverflowMenuViewHolder) {

	class OverflowMenuViewHolder(parent: ViewGroup) : BaseItemHolder<TitleSummaryIconListItem>(
			LayoutInflater.from(parent.context).inflate(R.layout.item_settings_icon_title_summary, parent, false)) {

		private val titleView: TextView by bindView(R.id.title)
		private val summaryView: TextView by bindView(R.id.summary)
		private val iconView: ImageView by bindView(R.id.icon)

		override fun bind(item: TitleSummaryIconListItem) {
			super.bind(item)
			titleView.setText(item.title)
			iconView.setImageResource(item.icon ?: 0)
			iconView.visibility = if (item.icon == null) View.GONE else View.VISIBLE
			// The stored setting is either an index into values or a key of entryValues
			val entry = SettingsStore.getSetting(itemView.context, (item.preferenceKey))
			// With values ["Off", "On"] and a stored "1", the summary is "On". An index past the
			// end gives null, and the raw string is then looked up as a key in entryValues.
			val currentValueTitle = item.values?.elementAtOrNull(entry.toInt())
					?: item.entryValues?.get(entry)
			if (currentValueTitle != null) {
				summaryView.text = currentValueTitle
				summaryView.visibility = View.VISIBLE
			} else {
				summaryView.visibility = View.GONE
			}
			itemView.setOnClickListener {
				val popup = PopupMenu(itemView.context, iconView, Gravity.NO_GRAVITY, R.attr.actionOverflowMenuStyle, 0)
				// Menu entries come from values when it is present, otherwise from the map values
				// of entryValues in iteration order.
				if (item.values != null) {
					item.values?.forEach {
						popup.menu.add(it)
					}
				} else {
					item.entryValues?.forEach {
						popup.menu.add(it.value)
					}
				}
				popup.setOnMenuItemClickListener {
					// The clicked title is mapped back either to its position in values, as a
					// string, or to the entryValues key at the same position.
					SettingsStore.setSetting(
							itemView.context,
							item.preferenceKey,
							item.values?.indexOf(it.title)?.toString()
									?: item.entryValues?.keys?.elementAt(
											item.entryValues!!.values.indexOf(it.title))
					)
					summaryView.text = it.title
					summaryView.visibility = View.VISIBLE
					item.updateCallback()
					// Returning true marks the menu click as handled.
					true
				}
				popup.show()
			}

		}

	}
}
