package com.jalberix.utils.image

import com.jalberix.utils.imageloader.ImageLoader

/**
 * Implemented by the Application: the image loader that the picker and the image viewer use.
 */
interface ImagesLoaderGetter {
    val imageLoader: ImageLoader
}
