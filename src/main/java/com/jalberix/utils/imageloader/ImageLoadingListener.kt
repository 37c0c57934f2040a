/*
 * Callback for a finished load of a URL into a view; bitmap may be null.
 */
package com.jalberix.utils.imageloader

import android.graphics.Bitmap
import android.view.View

interface ImageLoadingListener {
    fun onLoadingComplete(url: String, view: View, bitmap: Bitmap?)
}
