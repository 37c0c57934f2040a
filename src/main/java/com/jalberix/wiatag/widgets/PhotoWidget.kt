/*
 * Draws the photo home-screen widget: a fixed label and icon whose tap fires the
 * ACTION_WIDGET_PHOTO pending intent from WidgetHelper. WidgetJobService answers that action by
 * opening MainActivity with widget action code 2, and this widget has no disabled state.
 */
package com.jalberix.wiatag.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import com.gammagps.gammatag.R

class PhotoWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {

        /**
         * Every call rebuilds label, icon and click handler, so each redraw stands alone.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_base)

            views.setTextViewText(R.id.widgetName, context.getString(R.string.widget_photo))

            views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_photo_34dp))
            views.setOnClickPendingIntent(R.id.imageView, WidgetHelper.createActionPendingIntent(context, "ACTION_WIDGET_PHOTO"))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
