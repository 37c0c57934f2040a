/*
 * Text view that draws its background itself as a rounded rectangle, with color and corner radius
 * taken from RoundTextView attributes and later from setBackgroundColor or setBackgroundResource.
 */
package com.jalberix.chat.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.jalberix.chat.R
import com.jalberix.chat.drawRoundRect

class RoundTextView : AppCompatTextView {

    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var backgroundColor: Int = 0
    private var cornerRadius: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)

        // Attributes absent from the XML leave color 0 and radius 0, giving a transparent, square
        // background.
        context.theme.obtainStyledAttributes(attrs, R.styleable.RoundTextView, 0, 0).apply {
            (0 until indexCount).map { getIndex(it) }.forEach {
                when (it) {
                    R.styleable.RoundTextView_backgroundColor -> backgroundColor = getColor(it, 0)
                    R.styleable.RoundTextView_radius -> cornerRadius = getDimensionPixelSize(it, 0)
                }
            }
            recycle()
        }
        backgroundPaint.color = backgroundColor
        // Calls super so the paint keeps the attribute color while the platform background becomes
        // transparent, leaving only the rounded rectangle visible.
        super.setBackgroundColor(0)
    }

    @SuppressLint("ResourceType")
    override fun setBackgroundResource(resId: Int) {
        // resId is read as a color resource, not a drawable, and routed to the override below.
        setBackgroundColor(ContextCompat.getColor(context, resId))
    }

    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        backgroundPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The background is drawn first so the text drawn by super.onDraw sits on top.
        drawRoundRect(canvas, 0f, 0f, w, h, cornerRadius.toFloat(), backgroundPaint)
        super.onDraw(canvas)
    }

}
