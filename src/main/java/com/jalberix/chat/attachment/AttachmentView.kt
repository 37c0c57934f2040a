/*
 * Builds the cell in code as a vertical, centered, clickable layout holding an image view and then
 * a centered text view, both wrap-content; the order of the adds puts the icon first. setIcon and
 * setText only change resources, and taps go to whatever click listener the caller sets.
 */
package com.jalberix.chat.attachment

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One button of the attachment panel: an icon above its label.
 */
class AttachmentView(context: Context) : LinearLayout(context) {

    private val iconView = ImageView(context)
    private val labelView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        labelView.gravity = Gravity.CENTER
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setIcon(@DrawableRes icon: Int) {
        iconView.setImageResource(icon)
    }

    fun setText(@StringRes label: Int) {
        labelView.setText(label)
    }
}
