package com.jalberix.wiatag.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Spinning circle shown while a request runs; the screens only show and hide it. The platform's
 * indeterminate circular ProgressBar draws it.
 */
class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ProgressBar(context, attrs)
