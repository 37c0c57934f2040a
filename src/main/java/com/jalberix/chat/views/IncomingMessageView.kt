/*
 * Incoming chat bubble whose padding, 40dp on the right and 8dp elsewhere, shrinks to 2dp
 * vertically between consecutive messages of one group.
 */
package com.jalberix.chat.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.jalberix.chat.R
import com.jalberix.utils.dpToPx

open class IncomingMessageView : BaseMessageView {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var firstInGroup: Boolean = false
    private var lastInGroup: Boolean = false

    override fun inflateContent(inflater: LayoutInflater): View = inflater.inflate(R.layout.view_incoming_message, null, false)

    override fun onViewBound(view: View) {
        setPadding(8f.dpToPx, 8f.dpToPx, 40f.dpToPx, 8f.dpToPx)
    }

    fun setGroupEdges(firstInGroup: Boolean, lastInGroup: Boolean) {
        this.firstInGroup = firstInGroup
        this.lastInGroup = lastInGroup
        // Example: a middle message (neither first nor last) gets 2dp top and bottom, while a
        // single message keeps 8dp on both.
        setPadding(8f.dpToPx, if (firstInGroup) 8f.dpToPx else 2f.dpToPx, 40f.dpToPx, if (lastInGroup) 8f.dpToPx else 2f.dpToPx)
        setBackgroundWithState(defaultBgColor, !firstInGroup, true)
    }

}
