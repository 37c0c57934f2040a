/*
 * Feeds a RecyclerView from a mutable list of settings items. Each item's viewType() picks the
 * delegate that creates its row and the delegate that binds it. The helper methods change items
 * and then redraw rows.
 */
package com.jalberix.wiatag.ui.items

import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.jalberix.wiatag.ui.items.base.BaseItemHolder
import com.jalberix.wiatag.ui.items.base.ItemDelegate
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.delegates.EditTextDelegate
import com.jalberix.wiatag.ui.settings.delegates.IconSummaryDelegate
import com.jalberix.wiatag.ui.settings.delegates.MenuItemDelegate
import com.jalberix.wiatag.ui.settings.delegates.OverflowMenuDelegate
import com.jalberix.wiatag.ui.settings.delegates.SwitchItemDelegate
import com.jalberix.wiatag.ui.settings.delegates.TitleDelegate

class SettingsAdapter<T : SettingsItem>(
        var items: ArrayList<T>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Delegates keyed by the view type reported by each item
    private var delegates: SparseArrayCompat<ItemDelegate<*, *>> = SparseArrayCompat()

    /**
     * Keys must match the numbers returned by viewType(), for example 1 for TitleItem, 3 for the
     * edit-text item and 5 for the list item; a type with no entry here fails in
     * onCreateViewHolder.
     */
    init {
        with(delegates) {
            put(1, TitleDelegate())
            put(2, IconSummaryDelegate())
            put(3, EditTextDelegate())
            put(4, SwitchItemDelegate())
            put(5, OverflowMenuDelegate())
            put(6, MenuItemDelegate())
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType()

    /**
     * The !! throws a NullPointerException for an unregistered view type, and the cast assumes
     * each delegate creates a RecyclerView.ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            delegates.get(viewType)!!.create(parent) as RecyclerView.ViewHolder

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        // The star-projected delegate is cast so bind can accept the item; this relies on the
        // holder having been made by the same delegate.
        @Suppress("UNCHECKED_CAST")
        (delegates.get(type) as ItemDelegate<BaseItemHolder<SettingsItem>, SettingsItem>)
                .bind(holder as BaseItemHolder<SettingsItem>, items[position])
    }

    /**
     * index must lie in 0..size, or ArrayList.add throws IndexOutOfBoundsException.
     */
    fun addItem(item: T, index: Int) {
        items.add(index, item)
        notifyDataSetChanged()
    }

    fun addAll(elements: Collection<T>) {
        items.addAll(elements)
        notifyDataSetChanged()
    }

    fun removeAll(elements: Collection<T>) {
        items.removeAll(elements)
        notifyDataSetChanged()
    }

    // Redraws every row, so each re-reads its settings and enabled state
    fun refreshItems() = notifyDataSetChanged()

    /**
     * Redraws only the row at position, unlike refreshItems.
     */
    fun refreshItem(position: Int) = notifyItemChanged(position)
}
