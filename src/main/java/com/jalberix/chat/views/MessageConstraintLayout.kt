/*
 * Chat bubble container that paints its own background: a filled rectangle in one color, with both
 * bottom corners rounded and each top corner rounded or square as set.
 */
package com.jalberix.chat.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import com.jalberix.chat.drawPartiallyRoundedRect

class MessageConstraintLayout : ConstraintLayout {

    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var cornerRadius: Float = 0f
    private var topLeftRounded = true
    private var topRightRounded = true

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // ViewGroups skip onDraw by default; without this the background would never be painted.
        setWillNotDraw(false)
        backgroundPaint.color = Color.WHITE
    }

    fun setBackground(colorRes: Int) {
        setBackgroundColor(ContextCompat.getColor(context, colorRes))
    }

    override fun setBackgroundColor(color: Int) {
        // Only the paint changes; no background drawable is set, so onDraw is the sole background.
        backgroundPaint.color = color
        invalidate()
    }

    fun setBackgroundStyle(color: Int, topLeftRounded: Boolean, topRightRounded: Boolean) {
        this.topLeftRounded = topLeftRounded
        this.topRightRounded = topRightRounded
        setBackgroundColor(color)
    }

    fun setCornerRadius(radius: Float) {
        // No invalidate here, so a new radius shows on the next redraw.
        cornerRadius = radius
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        drawPartiallyRoundedRect(canvas, 0f, 0f, w, h, cornerRadius,
                booleanArrayOf(topLeftRounded, topRightRounded, true, true), backgroundPaint)
        // The background is painted before super.onDraw so the layout's own drawing lands on top.
        super.onDraw(canvas)
    }

}
