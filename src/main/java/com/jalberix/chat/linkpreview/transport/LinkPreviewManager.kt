/*
 * Turns link requests into service starts, and service replies into listener callbacks: each new
 * link goes to ParseExecutorService with a receiver that calls back into this manager. The pending
 * list, which the idle task also reads, decides when the service may stop. The companion holds the
 * caches that LinkRequest and the service also use.
 */
package com.jalberix.chat.linkpreview.transport

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Log
import com.jalberix.chat.linkpreview.transport.cache.DiskCache
import com.jalberix.chat.linkpreview.transport.cache.LinkPreviewCache
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Removes duplicate parses, answers memory-cache hits at once, and stops the service once nothing
 * has been pending for idleStopDelayMillis (300 000 ms).
 */
class LinkPreviewManager(private val appContext: Context,
                         private val logRequests: Boolean
) {
    private val tag = LinkPreviewManager::class.java.simpleName
    private val idleStopDelayMillis = TimeUnit.SECONDS.toMillis(300)
    /**
     * notifyListeners iterates a copy, so callbacks may add or clear listeners.
     */
    private val listeners = Collections.synchronizedList(ArrayList<LinkParseListener>())
    private val pendingRequests: MutableList<LinkRequest> = Collections.synchronizedList(ArrayList<LinkRequest>())
    /**
     * This handler is bound to the looper of the thread that constructs the manager, and receiver
     * results and the idle task both run there.
     */
    private val handler = Handler()
    private val cleanupTask = IdleCleanupTask()

    fun addListener(listener: LinkParseListener) {
        listeners.add(listener)
    }

    fun clearListeners() = listeners.clear()

    fun parseLink(link: String) {
        val request = LinkRequest(link)

        // A link already being parsed is not resubmitted, and its listeners are told once, when
        // that single result arrives.
        if (pendingRequests.contains(request)) {
            return
        }

        val cached = memoryCache.get(link)
        // A memory hit notifies listeners synchronously and never enters pendingRequests, so it
        // does not delay the idle stop.
        if (cached != null) {
            notifyListeners(request, if (cached.isSuccess()) ParseStatus.SUCCESS else ParseStatus.FAIL, link)
            return
        }
        ParseExecutorService.startParsing(appContext, request, ParseResultReceiver(request))
        // The request is added after the start. The reply is posted to the handler's thread, so
        // when parseLink runs on that thread the reply cannot be handled before this add.
        pendingRequests.add(request)
        if (logRequests) {
            Log.d(tag, "submit request. [${request.javaClass.simpleName}]")
        }
    }

    private fun scheduleCleanup() {
        // Removing first restarts the 300 s wait, so at most one stop is queued.
        handler.removeCallbacks(cleanupTask)
        handler.postDelayed(cleanupTask, idleStopDelayMillis)
    }

    private fun onRequestFinished(request: LinkRequest, parseStatus: ParseStatus, link: String) {
        // A result for a link that is no longer pending, such as a second reply, is dropped
        // without notifying anyone.
        if (pendingRequests.contains(request)) {
            pendingRequests.remove(request)
            notifyListeners(request, parseStatus, link)
            if (pendingRequests.isEmpty()) {
                scheduleCleanup()
            }
        }
    }

    private fun notifyListeners(request: LinkRequest, status: ParseStatus, link: String) {
        ArrayList<LinkParseListener>(listeners).forEach {
            notifyListener(it, request, status, link)
        }
    }

    private fun notifyListener(listener: LinkParseListener, request: LinkRequest, status: ParseStatus, link: String) {
        val requestDescription = "request: '${request.javaClass.simpleName}'"
        when (status) {
            ParseStatus.SUCCESS -> {
                if (logRequests) {
                    Log.d(tag, "onParsed. $requestDescription, [link = $link]")
                }
                listener.onParsed(link)
            }
            ParseStatus.FAIL -> {
                if (logRequests) {
                    Log.e(tag, "onParseError. $requestDescription, [link = $link]")
                }
                listener.onParseError(link)
            }
        }
    }

    private inner class ParseResultReceiver(private val request: LinkRequest) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) =
                onRequestFinished(request, ParseStatus.values()[resultCode], LinkRequest.readLink(resultData))
    }

    private inner class IdleCleanupTask : Runnable {
        override fun run() {
            // A request submitted during the wait leaves the list non-empty, so the service is
            // kept running.
            if (pendingRequests.isEmpty()) {
                ParseExecutorService.stopParsing(appContext)
            }
        }
    }

    companion object {
        private var diskCache: DiskCache? = null

        val memoryCache: LinkPreviewCache by lazy { LinkPreviewCache() }

        @Synchronized
        fun obtainDiskCache(appContext: Context): DiskCache {
            if (diskCache == null) {
                diskCache = DiskCache(appContext)
            }
            return diskCache!!
        }
    }
}
