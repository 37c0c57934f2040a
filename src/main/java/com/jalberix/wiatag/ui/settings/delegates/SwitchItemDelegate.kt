/*
 * Inflates and binds a settings row with an optional icon, title, optional summary and a
 * SwitchCompat for a TitleSummarySwitchItem. On each bind the switch is set from valueProvider,
 * because holders are reused. Tapping the row asks applyState for the opposite of the shown state.
 * applyState changes anything only when canChangeState allows it, and then it saves and notifies.
 * A pending forceUpdate value is applied once during bind and then cleared.
 */
package com.jalberix.wiatag.ui.settings.delegates

import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.bindView
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate

class SwitchItemDelegate : ItemDelegate<SwitchItemDelegate.SwitchViewHolder, TitleSummarySwitchItem>({
    SwitchViewHolder(it)
}) {
    class SwitchViewHolder(parent: ViewGroup) : BaseItemHolder<TitleSummarySwitchItem>(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_settings_title_summary_switch, parent, false)) {

        val title by bindView<TextView>(R.id.title)
        private val summary by bindView<TextView>(R.id.summary)
        private val switchItem by bindView<SwitchCompat>(R.id.switch_item)
        private val icon by bindView<ImageView>(R.id.icon)

        override fun bind(item: TitleSummarySwitchItem) {
            super.bind(item)

            // A null icon sets resource 0 and hides the view.
            icon.setImageResource(item.icon ?: 0)
            icon.visibility = if (item.icon == null) View.GONE else View.VISIBLE
            title.text = item.title
            if (item.summaryProvider() != null)
                summary.text = item.summaryProvider()
            summary.visibility = if (item.summaryProvider() == null) View.GONE else View.VISIBLE
            switchItem.isChecked = item.valueProvider(itemView.context)
            itemView.setOnClickListener {
                // The whole row acts as the toggle, and the wanted value is derived from the
                // switch as currently displayed.
                applyState(item, !switchItem.isChecked)
            }

            // forceUpdate is cleared even when canChangeState refuses it, so a refused forced
            // value is dropped rather than retried on the next bind.
            item.forceUpdate?.let {
                applyState(item, it)
                item.forceUpdate = null
            }
        }

        /**
         * When canChangeState is false, the switch keeps its state and neither callback runs.
         * Otherwise the view is set first, then the value is saved with the context, then
         * updateCallback runs. Both callbacks receive the value read back from the switch.
         */
        private fun applyState(item: TitleSummarySwitchItem, enable: Boolean) {
            if (item.canChangeState()) {
                switchItem.isChecked = enable
                item.onSaveCallback(itemView.context, switchItem.isChecked)
                item.updateCallback(switchItem.isChecked)
            }
        }
    }
}
