/*
 * Chat message with a Long payload, which ChatController reads as a location record id when
 * opening, resending or deleting.
 */
package com.jalberix.wiatag.ui.chat

import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.message.Message
import com.jalberix.chat.message.MessageState
import com.jalberix.chat.message.MessageType

class ChatMessage(payload: Long, text: String, time: Long, type: MessageType, state: MessageState, attachment: Attachment?) :
	Message<Long>(payload, text, time, type, state, attachment) {
}
