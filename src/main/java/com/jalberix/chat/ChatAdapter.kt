/*
 * Feeds a RecyclerView with chat items held in a MessageList and tracks which messages the user
 * has selected. Each row is bound by handing its raw item to the holder through the Consumer
 * interface; message holders then also get group edges, the listener, this adapter as permission
 * source and a highlight flag. As a sticky header adapter it gives every position the index of the
 * date header above it, and it binds that header with the header's stored timestamp. Turning
 * selectionMode off clears every highlight and the selection, and layoutManager must be set before
 * toggleSelection is called.
 */
package com.jalberix.chat

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.jalberix.chat.message.Consumer
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageState
import com.jalberix.chat.decoration.StickyHeaderDecoration
import com.jalberix.chat.holder.ActionPermission
import com.jalberix.chat.holder.DateViewHolder
import com.jalberix.chat.holder.MessageViewHolder
import com.jalberix.chat.views.BaseMessageView

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderDecoration.StickyHeaderAdapter, ActionPermission {

    /**
     * toggleSelection reads the row's view through it, so it must be assigned first; a lateinit
     * read before assignment throws.
     */
    lateinit var layoutManager: LinearLayoutManager
    lateinit var recyclerView: RecyclerView
    var callback: ChatActionListener? = null

    val items = MessageList()
    /**
     * Counts only selected messages whose state is not FAILED; allSelectedFailed relies on it
     * being zero.
     */
    private var selectedCount = 0

    var selectionMode = false
        set(value) {
            field = value
            if (!value) {
                // We should deselect selected viewholders
                holders.filter { selected.contains(it.message) }
                        .forEach { it.setHighlighted(false) }
                // The set is cleared only after the filter above has used it to find highlighted
                // holders; switching the mode on leaves the selection untouched.
                selected.clear()
                selectedCount = 0
            }
        }

    private val selected = hashSetOf<Message<*>>()
    /**
     * Filled in onCreateViewHolder so the selectionMode setter can reach holders to unhighlight
     * them.
     */
    private val holders = arrayListOf<MessageViewHolder>()

    fun setItems(list: MutableList<ChatItem<*>>) {
        // MessageList keeps the passed list object itself, so the adapter and the caller share it.
        items.setItems(list)
        notifyDataSetChanged()
    }

    fun prependItems(list: List<ChatItem<*>>) {
        if (!list.isEmpty()) {
            if (items.size() > 0) {
                val prependedLastDate = lastDateMillis(list)
                val currentFirstDate = items.getItem(0).item as Long
                // If the prepended block ends on the day of the current first header, that header
                // at index 0 is dropped so the day keeps one header; index 0 must hold a date
                // header, or the Long cast fails.
                if (prependedLastDate == currentFirstDate) {
                    items.removeAt(0)
                }
            }
            items.insertItems(0, list)
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items.getItemType(position)
    }

    override fun getItemCount() = items.size()

    fun toggleSelection(position: Int) {
        // The position must hold a message; a date header item would fail this cast.
        val msg = items.getItem(position).item as Message<*>
        if (selected.contains(msg)) {
            selected.remove(msg)
            // FAILED messages join the set but not the count, for example two failed selections
            // give a count of 0 and a set of 2.
            if (msg.state != MessageState.FAILED) {
                selectedCount--
            }
        } else {
            selected.add(msg)
            if (msg.state != MessageState.FAILED) {
                selectedCount++
            }
        }

        // The on-screen view is highlighted directly, without a rebind.
        val view = layoutManager.findViewByPosition(position) as BaseMessageView
        view.setHighlighted(selected.contains(items.getItem(position).item as Message<*>))
    }

    /**
     * True only when at least one message is selected and none of them is counted as non-failed.
     */
    fun allSelectedFailed() = selectedCount == 0 && !selected.isEmpty()

    override fun isAllowed() = selectionMode

    /**
     * Returns a copy, so changes to it do not touch the selection; order follows the hash set.
     */
    val selectedMessages get() = selected.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = ChatViewHolderFactory.createViewHolder(parent, viewType)
        if (holder is MessageViewHolder) {
            holders.add(holder)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Consumer<*>) {
            (holder as Consumer<Any?>).accept(items.getItem(position).item)
            bindItem(holder, position)
        } else {
            throw IllegalStateException("ViewHolder must implement Consumer interface")
        }
    }

    protected fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MessageViewHolder -> {
                // Each edge is true where the nearest message on that side differs in type or
                // state, or where no message exists there; date headers in between are skipped.
                holder.setGroupEdges(items.hasChangedFromPrevious(position), items.hasChangedFromNext(position))
                holder.listener = callback
                holder.setPermission(this)
                val isSelected = if (selectionMode) {
                    selected.contains(items.getItem(position).item as Message<*>)
                } else {
                    // Outside selection mode a recycled holder always ends up unhighlighted.
                    false
                }
                holder.setHighlighted(isSelected)
            }

        }
    }

    /**
     * All rows of one day share the index of their header as id, for example positions 4 to 6
     * under a header at 3 all get 3.
     */
    override fun getHeaderId(position: Int) = items.findDateHeaderPosition(position)

    override fun getHeaderLayout(position: Int) = R.layout.item_chat_date

    override fun bindHeader(view: View?, position: Int) {
        val dh = DateViewHolder(view!!)
        val date = items.getItem(position).item as Long
        dh.showDate(date)
    }

    /**
     * Type 2 is the date header type made by ChatItem.create.
     */
    override fun isHeader(position: Int) = items.getItem(position).itemType == 2
}
