/*
 * Builds the picker's views in code, each with layout params set for its intended parent. It makes
 * a frame layout that fills its parent unless other params are given, a full-width item container,
 * a checkbox wrapped against the end edge, and a centre-cropped image with a colour overlay.
 */
package com.jalberix.picker.common

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.AppCompatCheckBox
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.jalberix.picker.widget.ColorOverlayView
import com.jalberix.picker.widget.ItemContainer
import com.jalberix.utils.dpToPx
import com.jalberix.utils.ifNotNull

fun createFrameLayout(
        c: Context,
        id: Int? = null,
        backgroundColor: Int? = null,
        params: ViewGroup.LayoutParams? = null
): FrameLayout {
    val frameLayout = FrameLayout(c)
    // The id and background are applied only when given; null leaves the view's defaults.
    ifNotNull(id) { frameLayout.id = it }
    ifNotNull(backgroundColor) { frameLayout.setBackgroundColor(it) }
    frameLayout.layoutParams = params ?: ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    return frameLayout
}

fun createFullWidthView(c: Context): ItemContainer {
    val view = ItemContainer(c)
    view.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    return view
}

fun wrapCheckBox(c: Context, checkBox: AppCompatCheckBox): FrameLayout {
    val checkBoxWrapper = FrameLayout(c)
    // These are FrameLayout params, so the END gravity takes effect only when the wrapper is
    // placed in a FrameLayout.
    val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    params.gravity = Gravity.END
    checkBoxWrapper.layoutParams = params
    checkBoxWrapper.addView(checkBox, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    // Padding is 16dp on the left and bottom but 4dp on the top and right, which keeps the box
    // close to the top end corner.
    checkBoxWrapper.setPadding(16.dpToPx(), 4.dpToPx(), 4.dpToPx(), 16.dpToPx())
    return checkBoxWrapper
}

fun createCroppedImageView(c: Context): ColorOverlayView {
    val imageView = ColorOverlayView(c)
    imageView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    imageView.setBackgroundColor(Color.parseColor("#10000000"))
    return imageView
}
