package com.jalberix.wiatag.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.gammagps.gammatag.R
import com.jalberix.wiatag.core.TrackingService

/**
 * Implementation of App Widget functionality.
 */
class ServiceStatusWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // The running state is read once and applied to every widget id in this batch.
        val isRunning = TrackingService.isRunning(context.applicationContext)
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, isRunning)
        }
    }

    companion object {

        /**
         * isRunning is whether TrackingService is running. The tap action is the opposite of the current
         * state: running offers stop, stopped offers start. Text, icon and action must change
         * together.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isRunning: Boolean) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_base)

            if (isRunning) {
                views.setTextViewText(R.id.widgetName, context.getString(R.string.on))

                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_status_on_34dp))
                views.setOnClickPendingIntent(R.id.imageView, WidgetHelper.createActionPendingIntent(context, "ACTION_WIDGET_STOP_SERVICE"))
            } else {
                views.setTextViewText(R.id.widgetName, context.getString(R.string.off))

                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_status_off_34dp))
                views.setOnClickPendingIntent(R.id.imageView, WidgetHelper.createActionPendingIntent(context, "ACTION_WIDGET_START_SERVICE"))
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Called from WidgetJobService for "ACTION_UPDATE_SERVICE_STATUS_WIDGET". It does nothing
         * when no widget is placed.
         */
        fun updateAll(context: Context, isRunning: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, ServiceStatusWidget::class.java))
            ids?.let { widgetIds ->
                for (id in widgetIds) {
                    updateWidget(context, appWidgetManager, id, isRunning)
                }
            }
        }
    }
}
