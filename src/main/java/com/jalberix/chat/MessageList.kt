/*
 * Keeps chat items as one flat list in time order, where each day's messages follow a date header
 * item holding a timestamp. Readers walk the list and skip headers: to find the nearest message on
 * each side for grouping, or to find the header that owns a row. updateItems takes out old copies
 * of the changed messages, then finds a time-ordered slot for each one through indexOfMessage and
 * puts it in with insertMessage, adding a header when the slot starts the list or follows a
 * message from another day. removeMessage also drops a header whose only message it removes.
 */
package com.jalberix.chat

import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageType
import java.util.Calendar

// Item types 0 and 1 hold messages, item type 2 holds a date header
class MessageList {

    /**
     * After setItems this is the caller's own list object, so changes made here and by the caller
     * reach each other.
     */
    private var items = mutableListOf<ChatItem<*>>()

    fun removeAt(position: Int) {
        items.removeAt(position)
    }

    fun setItems(list: MutableList<ChatItem<*>>) {
        items = list
    }

    fun insertItems(position: Int, list: List<ChatItem<*>>) {
        items.addAll(position, list)
    }

    fun getItemType(position: Int) = items[position].itemType

    fun size() = items.size

    fun getMessageCount(): Int {
        return items.filter { it.itemType != 2 }.size
    }

    fun getItem(position: Int): ChatItem<*> = items[position]

    fun findFirstMessage(): Message<*>? {
        // Returns the topmost message in list order, skipping headers, or null if there is none.
        val item = items.firstOrNull { it.itemType == 0 || it.itemType == 1 }
        return if (item != null) item.item as Message<*> else null
    }

    fun hasChangedFromPrevious(position: Int): Boolean {
        val item = items[position].item
        return if (item is Message<*>) {
            val previous = findPreviousMessage(position)
            if (previous != null) {
                // With no message on that side, or a header at position, the result is true.
                item.type != previous.type || item.state != previous.state
            } else true
        } else true
    }

    fun hasChangedFromNext(position: Int): Boolean {
        val item = items[position].item
        return if (item is Message<*>) {
            val next = findNextMessage(position)
            if (next != null) {
                item.type != next.type || item.state != next.state
            } else true
        } else true
    }

    fun findDateHeaderPosition(position: Int): Int {
        var headerPosition = position
        // Position 0 and header positions are their own header; otherwise the loop walks back,
        // e.g. [H, m, m, H, m] at 4 gives 3, and it throws if no header lies above.
        if (headerPosition != 0 && items[headerPosition].itemType != 2) {
            while (headerPosition > 0) {
                headerPosition--
                if (items[headerPosition].itemType == 2) {
                    return headerPosition
                }
            }

            throw IllegalStateException("Cant find date header for position = $headerPosition")
        }
        return headerPosition
    }

    private fun findPreviousMessage(position: Int): Message<*>? {
        return when (position) {
            0 -> null
            else -> {
                var index = position
                var message: Message<*>? = null
                while (index > 0) {
                    index--
                    if (items[index].itemType == 1
                            || items[index].itemType == 0) {
                        message = items[index].item as Message<*>
                        break
                    }
                }

                message
            }
        }
    }

    private fun findNextMessage(position: Int): Message<*>? {
        return when (position) {
            // The last position has no next item, so it gets null.
            items.size - 1 -> null
            else -> {
                var index = position
                var message: Message<*>? = null
                while (index < items.size - 1) {
                    index++
                    if (items[index].itemType == 1
                            || items[index].itemType == 0) {
                        message = items[index].item as Message<*>
                        break
                    }
                }

                message
            }
        }
    }

    fun updateItems(updates: List<Message<*>>) {
        // Every old copy of an updated message, compared with equals, is left out, while all
        // headers stay, so each update goes back in at its time slot.
        val list = items.filter { it.itemType == 2 || !updates.contains(it.item) }.toMutableList()

        val calendar = Calendar.getInstance()
        for (msg in updates) {
            val incoming = msg.type == MessageType.INCOMING
            var index = indexOfMessage(list, msg)
            if (index < 0) {
                // A missing message comes back as -(i + 1), so e.g. -3 turns into slot 2.
                index = Math.abs(index) - 1
            }

            when (index) {
                // A message at the very start always gets its own header first.
                0 -> insertMessage(list, msg, index, incoming, true)
                else -> {
                    val previous = list[index - 1]
                    if (previous.itemType == 2) {
                        // Right after a header the message joins it and no new header is added.
                        insertMessage(list, msg, index, incoming)
                    } else {
                        val previousMessage = previous.item as Message<*>
                        val previousTime = previousMessage.time
                        // Previous message on one day and msg on the next gives a nonzero day
                        // count, so a header goes in before msg.
                        insertMessage(list, msg, index, incoming, daysBetween(startOfDay(calendar, previousTime),
                                startOfDay(calendar, msg.time)) != 0.toLong())
                    }
                }
            }
        }
        // Writes the result into the same list object, so a list passed to setItems sees it.
        items.clear()
        items.addAll(list)
    }

    fun removeMessage(msg: Message<*>) {
        var removeHeader = false
        val position = indexOfMessage(items, msg)
        // Only a message directly after a header and followed by another header or the list end
        // was alone in its day, e.g. removing m from [H, m, H2] leaves [H2].
        if (position > 0 && items[position - 1].itemType == 2) {
            if ((items.size > position + 1 && items[position + 1].itemType == 2) ||
                    items.size == position + 1) {
                removeHeader = true
            }
        }
        items.removeAt(position)
        if (removeHeader) {
            // After the message is removed the header still sits at position - 1.
            items.removeAt(position - 1)
        }
    }

    /**
     * The position of an equal message, or -(i + 1) where i is the first item later than it: items
     * are in time order, a date header counting as the start of its day.
     */
    private fun indexOfMessage(list: List<ChatItem<*>>, msg: Message<*>): Int {
        val position = list.indexOfFirst { it.itemType != 2 && it.item == msg }
        if (position >= 0) return position
        // A header counts as its day's start, and since the compare is strict, items with an equal
        // time stay before msg.
        val insertAt = list.indexOfFirst { itemTime(it) > msg.time }
        return -((if (insertAt < 0) list.size else insertAt) + 1)
    }

    private fun itemTime(item: ChatItem<*>): Long =
            if (item.itemType == 2) item.item as Long else (item.item as Message<*>).time

    /**
     * With newDay a date header for the message's day goes in first, at index.
     */
    private fun insertMessage(list: MutableList<ChatItem<*>>, msg: Message<*>, index: Int, incoming: Boolean,
                              newDay: Boolean = false) {
        var position = index
        if (newDay) {
            // The header gets msg's start-of-day value, and position moves past it so the message
            // lands right after.
            list.add(position++, ChatItem.create(startOfDay(Calendar.getInstance(), msg.time)))
        }
        // Item type 1 marks an incoming message and 0 any other.
        list.add(position, ChatItem(msg, if (incoming) 1 else 0))
    }
}
