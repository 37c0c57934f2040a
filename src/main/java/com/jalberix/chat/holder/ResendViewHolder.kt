/*
 * Holder for outgoing messages with a resend button that asks the listener to retry. It draws
 * grouping together with the message state.
 */
package com.jalberix.chat.holder

import android.view.View
import com.jalberix.chat.views.OutgoingMessageView

class ResendViewHolder(private val outgoingView: OutgoingMessageView) : MessageViewHolder(outgoingView) {

    init {
        outgoingView.setResendButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // listener must be set before the button is tapped, since !! throws otherwise.
                listener!!.onMessageRetry(message, adapterPosition)
            }
        })
    }

    override fun setGroupEdges(first: Boolean, last: Boolean) {
        // Reads message, so bind must run first.
        outgoingView.applyState(message.state, first, last)
    }

}
