/*
 * Binds a settings row with a title, an optional icon and an optional summary, and runs the item's
 * callback when the row is clicked. A missing icon or summary collapses its view with GONE, so no
 * empty space is left.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate

class IconSummaryDelegate : ItemDelegate<IconSummaryDelegate.IconSummaryViewHolder, TitleSummaryIconItem>(::IconSummaryViewHolder) {

	open class IconSummaryViewHolder(parent: ViewGroup) : BaseItemHolder<TitleSummaryIconItem>(
			LayoutInflater.from(parent.context).inflate(R.layout.item_settings_icon_title_summary, parent, false)) {

		private val titleView: TextView by bindView(R.id.title)
		private val summaryView: TextView by bindView(R.id.summary)
		private val iconView: ImageView by bindView(R.id.icon)

		override fun bind(item: TitleSummaryIconItem) {
			super.bind(item)
			titleView.setText(item.title)
			// Resource id 0 clears any image left from a previous item, since holders are
			// recycled.
			iconView.setImageResource(item.icon ?: 0)
			iconView.visibility = if (item.icon == null) View.GONE else View.VISIBLE
			// Both branches set visibility, because a recycled holder may still carry the state of
			// another item.
			if (item.summary != null) {
				summaryView.setText(item.summary)
				summaryView.visibility = View.VISIBLE
			} else {
				summaryView.visibility = View.GONE
			}

			itemView.setOnClickListener { item.callback() }

		}

	}
}
