/*
 * Draws the geoposition home-screen widget, whose icon tap fires the ACTION_WIDGET_LOCATION
 * pending intent built by WidgetHelper. A system refresh through onUpdate always draws the enabled
 * state, while updateAll lets app code switch every placed instance on or off; WidgetJobService
 * turns them off just before a location send.
 */
package com.jalberix.wiatag.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.gammagps.gammatag.R

class LocationWidget : AppWidgetProvider() {

    /**
     * Passing true means any system refresh re-enables a widget that updateAll left disabled.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, true)
        }
    }

    companion object {

        /**
         * A fresh RemoteViews is built on every call, so label, icon and click handler are all set
         * each time, and updateAppWidget replaces that id's previous views.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, enabled: Boolean) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_base)

            views.setTextViewText(R.id.widgetName, context.getString(R.string.widget_geoposition))

            if (!enabled) {
                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_location_off_34dp))
                // A null intent removes the click handler, so taps do nothing until enabled is true
                // again.
                views.setOnClickPendingIntent(R.id.imageView, null)
            } else {
                views.setImageViewBitmap(R.id.imageView, WidgetHelper.loadDrawableBitmap(context, R.drawable.ic_widget_location_34dp))
                views.setOnClickPendingIntent(R.id.imageView, WidgetHelper.createActionPendingIntent(context, "ACTION_WIDGET_LOCATION"))
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, enabled: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Only ids placed for this provider class are returned, so other widget types stay
            // untouched.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, LocationWidget::class.java))
            ids?.let { widgetIds ->
                for (id in widgetIds) {
                    updateWidget(context, appWidgetManager, id, enabled)
                }
            }
        }
    }
}
