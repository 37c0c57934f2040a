/*
 * Draws the SOS home-screen widget, whose icon tap fires the ACTION_WIDGET_SOS pending intent from
 * WidgetHelper. The label stays the same in both states; only the icon and the click handler
 * depend on enabled. WidgetJobService calls updateAll with false right before it starts an SOS
 * send.
 */
package com.jalberix.wiatag.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.gammagps.gammatag.R

class SosWidget : AppWidgetProvider() {

    /**
     * A system refresh always passes true, which re-enables a widget that was left disabled.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true)
        }
    }

    companion object {

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, enabled: Boolean) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_base)

            views.setTextViewText(R.id.widgetName, context.getString(R.string.widget_sos))

            if (!enabled) {
                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_sos_off_34dp))
                // With no click handler, taps on a disabled SOS widget start nothing until it is
                // redrawn enabled.
                views.setOnClickPendingIntent(R.id.imageView, null)
            } else {
                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_sos_34dp))
                views.setOnClickPendingIntent(R.id.imageView, WidgetHelper.createActionPendingIntent(context, "ACTION_WIDGET_SOS"))
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, enabled: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Only this provider's ids are returned, so the other widget types keep their state.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, SosWidget::class.java))
            ids?.let {
                for (id in it) {
                    updateWidget(context, appWidgetManager, id, enabled)
                }
            }
        }
    }
}
