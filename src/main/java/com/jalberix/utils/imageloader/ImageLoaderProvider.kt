/*
 * Exposes one shared ImageLoader for callers to use.
 */
package com.jalberix.utils.imageloader

interface ImageLoaderProvider {
    val imageLoader: ImageLoader
}
