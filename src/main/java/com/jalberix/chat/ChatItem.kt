package com.jalberix.chat

import com.jalberix.chat.message.TypedItem

/**
 * Pairs a payload with an item type. Type 2 carries a Long timestamp.
 */
class ChatItem<out T : Any>(item: T, type: Int) : TypedItem<T>(item, type) {

    companion object {
        // Item type 2 marks a date header
        fun create(timestamp: Long): ChatItem<Long> {
            return ChatItem(timestamp, 2)
        }
    }

}
