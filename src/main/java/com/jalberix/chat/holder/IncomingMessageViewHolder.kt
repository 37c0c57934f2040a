/*
 * Holder for incoming messages that passes first/last grouping flags to its IncomingMessageView.
 */
package com.jalberix.chat.holder

import com.jalberix.chat.views.IncomingMessageView

class IncomingMessageViewHolder(private val incomingView: IncomingMessageView) : MessageViewHolder(incomingView) {

    override fun setGroupEdges(first: Boolean, last: Boolean) {
        incomingView.setGroupEdges(first, last)
    }

}
