/*
 * Unchecked cast of a chat library message to ChatMessage; any other Message subtype throws
 * ClassCastException.
 */
package com.jalberix.wiatag.ui.chat

import com.jalberix.chat.message.Message

fun Message<*>.asChatMessage(): ChatMessage {
    return this as ChatMessage
}
