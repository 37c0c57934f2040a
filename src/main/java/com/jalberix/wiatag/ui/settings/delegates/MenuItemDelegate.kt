/*
 * Inflates and binds a settings row that has a title, an optional summary, a selection mark and an
 * overflow menu icon for a TitleSummaryMenuItem. The summary view is shown only when
 * summaryProvider returns non-null, and the mark only when isSelected is true. A tap on the row
 * runs the item callback. A tap on the menu icon builds a PopupMenu from the keys of menuItems. A
 * chosen entry runs the lambda stored under its title.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.support.v7.widget.PopupMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleSummaryMenuItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate

class MenuItemDelegate : ItemDelegate<MenuItemDelegate.MenuViewHolder, TitleSummaryMenuItem>({
    MenuViewHolder(it)
}) {
    class MenuViewHolder(parent: ViewGroup) : BaseItemHolder<TitleSummaryMenuItem>(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_settings_title_summary_menu, parent, false)) {

        val title by bindView<TextView>(R.id.title)
        private val summary by bindView<TextView>(R.id.summary)
        private val state by bindView<ImageView>(R.id.state)
        private val menu by bindView<ImageView>(R.id.menu)

        override fun bind(item: TitleSummaryMenuItem) {
            super.bind(item)

            title.text = item.title
            // summaryProvider is called up to three times per bind. When it returns null the text
            // is not reset, so a reused holder keeps the old text behind a hidden view.
            if (item.summaryProvider() != null)
                summary.text = item.summaryProvider()
            summary.visibility = if (item.summaryProvider() == null) View.GONE else View.VISIBLE
            // isSelected can yield null, and null hides the mark just as false does.
            state.visibility = if (item.isSelected() != true) View.GONE else View.VISIBLE
            itemView.setOnClickListener {
                item.callback()
            }
            // The popup is rebuilt on every tap, so it reflects the item bound at that moment.
            menu.setOnClickListener {
                val popup = PopupMenu(
                    itemView.context,
                    menu,
                    0,
                    R.attr.actionOverflowMenuStyle,
                    0
                )
                // Each key becomes a menu entry title, added in the map's iteration order.
                for (it in item.menuItems.keys) {
                    popup.menu.add(it)
                }
                popup.setOnMenuItemClickListener {
                    // The lambda is looked up by the clicked title. If no key matches, nothing
                    // runs, but the click is still reported as handled.
                    item.menuItems[it.title]?.invoke()
                    true
                }
                popup.show()
            }
        }
    }
}
