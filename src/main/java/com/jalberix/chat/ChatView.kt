package com.jalberix.chat

import android.support.v7.view.ActionMode
import com.jalberix.chat.attachment.Attachment
import com.jalberix.chat.attachment.AttachmentType
import com.jalberix.chat.message.Message

/**
 * Operations a chat screen implements. Each notify method takes the message together with its
 * position in the list.
 */
interface ChatView {
    fun showMessage(message: Message<*>?)
    fun notifyMessageChanged(message: Message<*>, position: Int)
    fun addAttachment(message: Message<*>, attachment: Attachment?)
    fun sendMessage(text: String, attachments: List<Attachment>, time: Long)
    fun setMessages(messages: List<Message<*>>)
    fun setChatListener(listener: AttachmentType)
    fun notifyMessageInserted(message: Message<*>, position: Int)
    fun updateMessages(messages: List<Message<*>>)
    fun notifyMessageRemoved(message: Message<*>, position: Int)
    fun addMessages(messages: List<Message<*>>)
    /**
     * The started ActionMode is returned so the caller keeps a handle on it.
     */
    fun startActionMode(callback: ActionMode.Callback): ActionMode
}
