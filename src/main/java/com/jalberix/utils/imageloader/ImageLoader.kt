/*
 * Declares image loading by URL into an ImageView: plain, with a completion listener, as a
 * thumbnail, resized, and cancellation.
 */
package com.jalberix.utils.imageloader

import android.widget.ImageView

interface ImageLoader {
    fun display(url: String, imageView: ImageView)

    fun display(url: String, imageView: ImageView, loadingListener: ImageLoadingListener)

    fun displayThumbnail(url: String, imageView: ImageView)

    fun displayResized(url: String, imageView: ImageView)

    fun cancel(imageView: ImageView)
}
