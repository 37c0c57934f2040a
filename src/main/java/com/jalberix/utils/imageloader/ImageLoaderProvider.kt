package com.jalberix.utils.imageloader

interface ImageLoaderProvider {
    fun getImageLoader(): ImageLoader
}
