/*
 * In-memory LRU store of parsed link-preview responses keyed by string.
 */
package com.jalberix.chat.linkpreview.transport.cache

import android.util.LruCache
import com.jalberix.chat.linkpreview.transport.ParseResponse

class LinkPreviewCache {

    private val maxSize = Runtime.getRuntime().maxMemory() / 1024
    /**
     * Capacity counts entries, not bytes: a 256 MiB heap gives 262144 / 16 = 16384 entries.
     */
    private val cache = LruCache<String, ParseResponse>((maxSize / 16).toInt())

    fun put(key: String, value: ParseResponse) {
        cache.put(key, value)
    }

    operator fun get(key: String): ParseResponse? {
        return cache.get(key)
    }
}
