package com.jalberix.chat

import android.support.v7.view.ActionMode
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.message.Message

/**
 * Operations a chat screen implements. A method given a message and a position gets the message's
 * position in the list.
 */
interface ChatView {
    fun loadMoreMessages(message: Message<*>?)
    fun resendMessage(message: Message<*>, position: Int)
    fun openAttachment(message: Message<*>, attachment: Attachment?)
    fun sendMessage(text: String, attachments: List<Attachment>, time: Long)
    fun copyMessages(messages: List<Message<*>>)
    fun onAttachmentSelected(type: AttachmentType)
    fun onMessageLongClick(message: Message<*>, position: Int)
    fun deleteMessages(messages: List<Message<*>>)
    fun showMessageMenu(message: Message<*>, position: Int)
    fun resendMessages(messages: List<Message<*>>)
    /**
     * The started ActionMode is returned so the caller keeps a handle on it.
     */
    fun startActionMode(callback: ActionMode.Callback): ActionMode
}
