@file:JvmName("IoUtils")

package com.jalberix.chat.linkpreview.transport.cache

import java.io.Closeable

/**
 * Closes 'closeable', ignoring any exceptions. Does nothing
 * if 'closeable' is null.
 */
fun closeQuietly(closeable: Closeable?): Unit? {
    // Yields null when closeable is null, otherwise Unit once close has been attempted.
    return closeable?.let {
        try {
            it.close()
        } catch (rethrown: Exception) {
        }
    }
}
