/*
 * Adapts Glide's request callbacks to ImageLoadingListener, holding the URL and view it was built
 * for so the listener learns which load finished.
 */
package com.jalberix.wiatag

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.jalberix.utils.imageloader.ImageLoadingListener

// Reports completion without a bitmap both on failure and on success
class ImageLoadingRequestListener(
    private val loadingListener: ImageLoadingListener,
    private val url: String,
    private val imageView: ImageView
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        loadingListener.onLoadingComplete(url, imageView, null)
        // Returning false leaves Glide's own failure handling, such as an error placeholder on the
        // target, in effect.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        loadingListener.onLoadingComplete(url, imageView, null)
        // Returning false lets Glide still set the drawable on the target itself.
        return false
    }
}
