/*
 * Image view that paints one flat colour over its drawn content.
 */
package com.jalberix.picker.widget

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

class ColorOverlayView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * The setter takes a colour resource id and stores the resolved colour. Null stores 0, a fully
     * transparent colour, so the overlay then draws nothing visible.
     */
    var foregroundColor: Int? = 0
        set(v) {
            field = if (v == null) 0 else ContextCompat.getColor(context, v)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(foregroundColor!!)
    }
}
