package com.jalberix.chat.attachment

/**
 * What a message carries besides its text: a file path, coordinates, a code... as the value.
 */
class Attachment(val value: String, val type: AttachmentType) {

    override fun toString() = value
}
