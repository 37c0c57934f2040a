/*
 * Chat message whose identity is its payload alone. equals and hashCode ignore text, time, type,
 * state and attachment, so two messages with the same payload match.
 */
package com.jalberix.chat.message

import com.jalberix.chat.attachment.Attachment
import java.text.DateFormat

open class Message<out T> (
        open val payload: T?, 
        val text: String, 
        val time: Long, 
        val type: MessageType,
        val state: MessageState,
        val attachment: Attachment?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Message<*>) return false

        return payload == other.payload
    }

    override fun hashCode(): Int {
        // A null payload hashes to 0, as equals counts two null payloads equal.
        return payload?.hashCode() ?: 0
    }

    override fun toString(): String {
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        // When there is an attachment, its string replaces the message text in the output.
        val attachmentString: String = attachment?.toString() ?: text
        return "[${format.format(time)}] $attachmentString"
    }
}
