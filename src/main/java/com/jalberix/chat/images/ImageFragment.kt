/*
 * Shows one image in a fragment. The factory packs the image URL and a remote flag into the
 * fragment arguments. onCreateView reads the URL back and hands it to the application's image
 * loader together with the target ImageView. The loader's completion callback then hides the
 * progress view.
 */
package com.jalberix.chat.images

import android.support.v4.app.Fragment
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jalberix.chat.R
import com.jalberix.chat.setVisible
import com.jalberix.utils.imageloader.ImageLoader
import com.jalberix.utils.imageloader.ImageLoadingListener
import com.jalberix.utils.imageloader.ImageLoaderProvider

class ImageFragment : Fragment() {
    private lateinit var imageView: ImageView
    private lateinit var progressBar: View

    private lateinit var imagesLoader: ImageLoader

    companion object Factory {
        /**
         * Keys are the fully qualified class name plus a suffix, e.g.
         * "com.jalberix.chat.images.ImageFragment.arg_url".
         */
        private val argUrlKey = ImageFragment::class.qualifiedName + ".arg_url"
        private val argIsRemoteKey = ImageFragment::class.qualifiedName + ".arg_is_remote"

        /**
         * Create fragments through this factory. onCreateView looks for the URL key in the
         * arguments bundle and finishes the host activity when it is absent.
         */
        fun newInstance(url: String, isRemote: Boolean): ImageFragment {
            val arguments = Bundle()
            arguments.putString(argUrlKey, url)
            arguments.putBoolean(argIsRemoteKey, isRemote)
            return with(ImageFragment()) {
                this.arguments = arguments
                this
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_image, container, false)
        // The application must implement ImageLoaderProvider, or this cast throws.
        imagesLoader = (activity!!.application as ImageLoaderProvider).imageLoader
        progressBar = rootView.findViewById(R.id.progressBar)
        imageView = rootView.findViewById(R.id.imageView) as ImageView
        // With no URL argument the host activity is finished, and the inflated layout is still
        // returned without starting any load.
        if (!arguments!!.containsKey(argUrlKey)) {
            activity!!.finish()
            return rootView
        }
        val imageUrl = arguments!!.getString(argUrlKey)
        // progressBar is hidden only from this listener's completion callback. The listener is an
        // inner class so that it can reach progressBar.
        imagesLoader.display(imageUrl, imageView, ImageLoadListener())
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ImageLoadListener : ImageLoadingListener {
        /**
         * loadedImage may be null, and the progress view is hidden in either case.
         */
        override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap?) {
            setVisible(false, progressBar)
        }
    }
}
