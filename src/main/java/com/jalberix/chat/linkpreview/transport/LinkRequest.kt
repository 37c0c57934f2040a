/*
 * Carries one link into ParseExecutorService as a Serializable extra. On a pool thread it fills
 * the caches and replies through a ResultReceiver with the status ordinal and the link. Equality
 * by link lets LinkPreviewManager treat two requests for one link as the same pending request.
 */
package com.jalberix.chat.linkpreview.transport

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import com.jalberix.chat.linkpreview.WebPageParser
import java.io.Serializable

class LinkRequest(private val link: String) : Serializable {

    fun getLink(): String {
        return link
    }

    fun execute(context: Context, callback: ResultReceiver) {
        val diskCache = LinkPreviewManager.obtainDiskCache(context.applicationContext)
        val memoryCache = LinkPreviewManager.memoryCache
        try {
            var response: ParseResponse? = diskCache.get(this.link)
            // A successful disk entry is copied to memory, so the next parseLink for this link is
            // answered without starting the service.
            if (response != null && response.isSuccess()) {
                memoryCache.put(link, response)
            }
            // Missing or unsuccessful entries are parsed again, and the new response overwrites
            // both caches. Offline nothing is parsed or kept, so the link is parsed once online.
            if (response == null || !response.isSuccess()) {
                response = if (NetworkUtils.isOnline(context)) {
                    WebPageParser(link).parse().also {
                        memoryCache.put(link, it)
                        diskCache.put(link, it)
                    }
                } else {
                    ParseResponse(responseCode = ParseResponse.getSuccessCode())
                }
            }
            sendResult(callback, response)
        } catch (exception: Exception) {
            exception.printStackTrace()
            sendResult(callback, ParseResponse(responseCode = ParseResponse.getSkippedCode()))
        }
    }

    fun sendResult(callback: ResultReceiver, response: ParseResponse) {
        // Only the ordinal is sent: SUCCESS becomes 0 and FAIL 1, which the manager maps back with
        // ParseStatus.values().
        val resultCode = if (response.isSuccess()) ParseStatus.SUCCESS.ordinal else ParseStatus.FAIL.ordinal
        val resultBundle = Bundle()
        resultBundle.putString(argLinkKey, link)
        callback.send(resultCode, resultBundle)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkRequest) return false
        return link == other.link
    }

    override fun hashCode(): Int {
        return link.hashCode()
    }

    companion object {
        private val argLinkKey = "${LinkRequest::class}.arg_link "

        /**
         * Throws if the bundle lacks the key, so pass only bundles built by sendResult.
         */
        fun readLink(result: Bundle) = result.getString(argLinkKey)!!
    }
}
