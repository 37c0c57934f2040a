package com.jalberix.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalberix.chat.holder.IncomingMessageViewHolder
import com.jalberix.chat.holder.DateViewHolder
import com.jalberix.chat.holder.ResendViewHolder
import com.jalberix.chat.views.IncomingMessageView
import com.jalberix.chat.views.OutgoingMessageView

/**
 * Item type 0 is an outgoing message, 1 an incoming one, 2 a date header. The bubbles are built in
 * code and take their colors and sizes from a style.
 */
object ChatViewHolderFactory {

    fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> ResendViewHolder(OutgoingMessageView(parent.context, null, R.style.ChatOutgoingMessage))
        1 -> IncomingMessageViewHolder(IncomingMessageView(parent.context, null, R.style.ChatIncomingMessage))
        2 -> DateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_date, parent, false))
        else -> throw IllegalArgumentException("Unknown view type $viewType")
    }
}
