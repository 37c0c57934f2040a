/*
 * Binds a plain title row: it inflates the title layout and sets the text, while the base holder
 * applies the enabled dimming and the title color.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate

class TitleDelegate : ItemDelegate<TitleDelegate.TitleViewHolder, TitleItem>(::TitleViewHolder) {

	class TitleViewHolder(parent: ViewGroup) : BaseItemHolder<TitleItem>(
			LayoutInflater.from(parent.context).inflate(R.layout.item_settings_title, parent, false)) {

		private val titleView: TextView by bindView(R.id.title)

		/**
		 * The row only displays text, because bind attaches no click listener.
		 */
		override fun bind(item: TitleItem) {
			super.bind(item)
			titleView.setText(item.title)
		}
	}
}
