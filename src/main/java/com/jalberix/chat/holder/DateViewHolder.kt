/*
 * Binds a chat date-separator row. A timestamp that arrives through accept or bindTimestamp goes
 * to showDate. showDate formats it with ChatDateFormatter in the item view's context and writes
 * the result into the date text view.
 */
package com.jalberix.chat.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jalberix.chat.R
import com.jalberix.chat.ChatDateFormatter
import com.jalberix.chat.message.Consumer

class DateViewHolder(view: View) : RecyclerView.ViewHolder(view), Consumer<Long> {

    private val dateText: TextView = view.findViewById(R.id.dateTextView)
    private var bound: Boolean = true

    override fun accept(timestamp: Long) {
        bindTimestamp(timestamp)
    }

    fun bindTimestamp(timestamp: Long) {
        showDate(timestamp)
    }

    fun showDate(timestamp: Long) {
        val context = itemView.context
        dateText.text = ChatDateFormatter.formatDate(context, timestamp)
    }
}
