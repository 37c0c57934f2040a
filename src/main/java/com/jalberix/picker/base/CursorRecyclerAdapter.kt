package com.jalberix.picker.base

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.RecyclerView

/**
 * One item per cursor row; the cursor is moved to the row before onBindViewHolder(holder, cursor).
 */
abstract class CursorRecyclerAdapter(protected val context: Context, private val cursor: Cursor?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, cursor: Cursor)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cursor = cursor ?: return
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor)
        }
    }

    override fun getItemCount(): Int = cursor?.count ?: 0
}
