/*
 * Small helpers for widgets: building intents addressed to WidgetReceiver, turning a drawable
 * resource into a bitmap, and showing an icon toast on the main thread.
 */
package com.jalberix.wiatag.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.support.v7.content.res.AppCompatResources

object WidgetHelper {

    @JvmStatic
    fun createServiceStatusIntent(context: Context, serviceStatus: Boolean): Intent {
        val intent = Intent(context, WidgetReceiver::class.java)
        intent.action = "ACTION_UPDATE_SERVICE_STATUS_WIDGET"
        intent.putExtra("SERVICE_STATUS", serviceStatus)

        return intent
    }

    fun createActionPendingIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, WidgetReceiver::class.java)
        intent.action = action

        // All action intents share request code 1, yet they still map to separate PendingIntents
        // because their actions differ.
        return PendingIntent.getBroadcast(context, 1, intent, 0)
    }

    fun loadDrawableBitmap(context: Context, resId: Int): Bitmap {
        val drawable = AppCompatResources.getDrawable(context, resId)

        // The bitmap takes the drawable's intrinsic size, and the !! throws if the resource cannot
        // be loaded.
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    fun showToast(context: Context, messageRes: Int, iconRes: Int) {
        // Posting to the main looper lets callers on any thread raise a toast, including a report
        // callback.
        Handler(Looper.getMainLooper()).post(
                ToastWithIconRunnable(context, messageRes, iconRes)
        )
    }
}
