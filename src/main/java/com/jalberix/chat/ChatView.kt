package com.jalberix.chat

import android.support.v7.view.ActionMode
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.message.Message as ChatMessage

/**
 * Operations a chat screen implements. Each notify method takes the message together with its
 * position in the list.
 */
interface ChatView {
    fun showMessage(message: ChatMessage<*>?)
    fun notifyMessageChanged(message: ChatMessage<*>, position: Int)
    fun addAttachment(message: ChatMessage<*>, attachment: Attachment?)
    fun sendMessage(text: String, attachments: List<Attachment>, time: Long)
    fun setMessages(messages: List<ChatMessage<*>>)
    fun setChatListener(listener: AttachmentType)
    fun notifyMessageInserted(message: ChatMessage<*>, position: Int)
    fun updateMessages(messages: List<ChatMessage<*>>)
    fun notifyMessageRemoved(message: ChatMessage<*>, position: Int)
    fun addMessages(messages: List<ChatMessage<*>>)
    /**
     * The started ActionMode is returned so the caller keeps a handle on it.
     */
    fun startActionMode(callback: ActionMode.Callback): ActionMode
}
