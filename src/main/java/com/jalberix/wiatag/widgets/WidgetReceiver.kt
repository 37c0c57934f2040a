package com.jalberix.wiatag.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the widgets' taps and the tracking service's state intent (WidgetHelper) and hands each one to
 * WidgetJobService.
 */
class WidgetReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        WidgetJobService.enqueueWork(context, intent)
    }
}
