package com.jalberix.chat.holder

import com.jalberix.chat.views.IncomingMessageView

/**
 * Passes the first and last flags to the view as group edges.
 */
class ActionViewHolder(private val actionView: IncomingMessageView) : MessageViewHolder(actionView) {

    override fun setGroupEdges(first: Boolean, last: Boolean) {
        actionView.setGroupEdges(first, last)
    }

}
