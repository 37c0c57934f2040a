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

    /**
     * Equality uses only the payload, so text, time, type, state and attachment are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Message<*>) return false

        return payload == other.payload
    }

    override fun hashCode(): Int {
        // The payload must be non-null before hashing, or this throws.
        return payload!!.hashCode()
    }

    override fun toString(): String {
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        // An attachment's text replaces the message text when present.
        val attachmentString: String = attachment?.toString() ?: text
        return "[${format.format(time)}] $attachmentString"
    }
}
