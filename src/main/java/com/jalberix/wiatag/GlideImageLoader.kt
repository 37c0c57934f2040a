/*
 * Implements ImageLoader on Glide, where each display call builds a request from the URL and loads
 * it straight into the ImageView. The resized variant and the listener variant cast the view's
 * context to Activity so they can cap the decoded size at the screen's width and height. The
 * listener variant also wraps the caller's listener in ImageLoadingRequestListener.
 */
package com.jalberix.wiatag

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalberix.utils.getScreenHeight
import com.jalberix.utils.getScreenWidth
import com.jalberix.utils.imageloader.ImageLoader
import com.jalberix.utils.imageloader.ImageLoadingListener

class GlideImageLoader : ImageLoader {
    override fun displayResized(url: String, imageView: ImageView) {
        // The view must live in an Activity context, or this cast throws ClassCastException.
        val activity = imageView.context as Activity
        Glide.with(activity)
            .load(url)
            .apply(RequestOptions().override(activity.getScreenWidth(), activity.getScreenHeight()))
            .into(imageView)
    }

    override fun display(url: String, imageView: ImageView) {
        Glide.with(imageView.context)
            .load(url)
            .into(imageView)
    }

    override fun displayThumbnail(url: String, imageView: ImageView) {
        Glide.with(imageView.context)
            .load(url)
            .thumbnail(0.3f)
            .into(imageView)
    }

    override fun display(url: String, imageView: ImageView, loadingListener: ImageLoadingListener) {
        val activity = imageView.context as Activity
        Glide.with(activity)
            .load(url)
            .apply(RequestOptions().override(activity.getScreenWidth(), activity.getScreenHeight()))
            .addListener(ImageLoadingRequestListener(loadingListener, url, imageView))
            .into(imageView)
    }

    // Requests are not cancelled
    override fun cancel(imageView: ImageView) {
    }
}
