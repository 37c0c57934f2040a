/*
 * Remembers the listener it is given, so setCheckedSilently can unhook it, change the checked
 * state and hook it back. Code can then sync the box with data without firing the listener, while
 * a plain isChecked assignment still notifies it.
 */
package com.jalberix.utils.views

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.util.AttributeSet
import android.widget.CompoundButton

/**
 * A check box whose state can be set without telling its OnCheckedChangeListener.
 */
class SilentCheckBox @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : AppCompatCheckBox(context, attrs) {

    private var listener: CompoundButton.OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setCheckedSilently(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
