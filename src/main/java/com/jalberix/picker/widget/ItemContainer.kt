/*
 * A frame layout whose measured height always matches its width.
 */
package com.jalberix.picker.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A square grid cell: its height follows its width.
 */
class ItemContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Reusing the width spec drops the height constraint: an exact 120 px width yields a 120
        // px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
