/*
 * Declares the callbacks that chat message holders raise for taps, long presses, retries, menus,
 * links and attachments; only onAttachmentClick gets no position, and its attachment may be null.
 */
package com.jalberix.chat

import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.message.Message

/**
 * What the message holders report; index is the adapter position.
 */
interface ChatActionListener {
    fun onMessageClick(message: Message<*>, index: Int)
    fun onMessageLongClick(message: Message<*>, index: Int)
    fun onMessageRetry(message: Message<*>, index: Int)
    fun onMessageMenu(message: Message<*>, index: Int)
    fun onLinkClick(link: TextLink, index: Int)
    fun onAttachmentClick(message: Message<*>, attachment: Attachment?)
}
