/*
 * Android service that runs each LinkRequest from a start intent on a pool of five threads at
 * background priority, replying through the request's ResultReceiver. LinkPreviewManager starts it
 * once per new link and stops it when idle, and stopping shuts the pool down.
 */
package com.jalberix.chat.linkpreview.transport

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.ResultReceiver
import java.util.concurrent.Executors

class ParseExecutorService : Service() {
    private val executor = Executors.newFixedThreadPool(5)

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Intents that lack either extra are ignored.
        if (intent.hasExtra(extraCommandKey) && intent.hasExtra(extraReceiverKey)) {
            val request = intent.getSerializableExtra(extraCommandKey) as LinkRequest
            val receiver = intent.getParcelableExtra<ResultReceiver>(extraReceiverKey)
            submitRequest(request, receiver)
        }
        // After the service is killed, the system does not recreate it to redeliver these intents.
        return START_NOT_STICKY
    }

    private fun submitRequest(request: LinkRequest, receiver: ResultReceiver) {
        executor.submit(Runnable { parseAndReply(request, receiver) })
    }

    private fun parseAndReply(request: LinkRequest, receiver: ResultReceiver) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            request.execute(this.applicationContext, receiver)
        } catch (t: Throwable) {
            val diskCache = LinkPreviewManager.obtainDiskCache(applicationContext)
            val memoryCache = LinkPreviewManager.memoryCache
            val skippedResponse = ParseResponse(responseCode = ParseResponse.getSkippedCode())
            memoryCache.put(request.getLink(), skippedResponse)
            diskCache.put(request.getLink(), skippedResponse)
            request.sendResult(receiver, skippedResponse)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets already submitted tasks finish but accepts no new ones.
        executor.shutdown()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private var extraCommandKey = "com.jalberix.ordermanagement.ExtraCommand"
        private var extraReceiverKey = "com.jalberix.ordermanagement.ExtraResultReceiver"

        fun startParsing(context: Context, request: LinkRequest, callback: ResultReceiver) {
            val serviceIntent = Intent(context, ParseExecutorService::class.java)
            serviceIntent.putExtra(extraCommandKey, request)
            serviceIntent.putExtra(extraReceiverKey, callback)
            context.startService(serviceIntent)
        }

        /**
         * Stops the whole service, however many starts preceded it.
         */
        fun stopParsing(context: Context) {
            val serviceIntent = Intent(context, ParseExecutorService::class.java)
            context.stopService(serviceIntent)
        }
    }
}
