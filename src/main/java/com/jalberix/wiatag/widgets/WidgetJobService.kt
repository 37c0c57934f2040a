/*
 * Handles work intents from the home-screen widgets off the main thread. A status-refresh action
 * only redraws the service status widgets. Every other action is checked in order: a missing unit
 * id or user mode -1 opens MainActivity, photo, QR and stop are settled next, missing
 * fine-location permission sends the rest to MainActivity with an action code, start launches
 * tracking, and SOS or location bind the tracking service to send.
 */
package com.jalberix.wiatag.widgets

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.support.v4.app.JobIntentService
import com.jalberix.wiatag.App
import com.jalberix.wiatag.core.ServiceLauncher
import com.jalberix.wiatag.core.TrackingService
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.util.prefs.SettingsStore

class WidgetJobService : JobIntentService() {

    override fun onHandleWork(work: Intent) {
        val context = applicationContext

        if (work.action == "ACTION_UPDATE_SERVICE_STATUS_WIDGET") {
            val isRunning = TrackingService.isRunning(context)

            ServiceStatusWidget.updateAll(context, isRunning)
            return
        }

        // Defaults to Main activity
        val appIntent = work
        // The incoming intent is reused, so its action string reaches MainActivity with any extras
        // added below; NEW_TASK is needed to start an activity from a non-activity context, and
        // CLEAR_TASK starts that task over.
        appIntent.setClass(context, MainActivity::class.java)
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK)

        // An empty unit_id stops every action here and only opens MainActivity, with no action
        // code.
        val id = SettingsStore.getSetting(this, "unit_id").takeIf { it.isNotEmpty() }
                ?: run {
                    startActivity(appIntent)
                    return
                }

        // The stored value must parse as an integer, or toInt throws.
        val userMode = SettingsStore.getSetting(this, "user_mode").toInt()
        if (userMode == -1) {
            startActivity(appIntent)
            return
        }

        // These actions are settled before the permission check, so they work without
        // fine-location permission.
        when (appIntent.action) {
            "ACTION_WIDGET_PHOTO" -> {
                appIntent.putExtra("WIDGET_ACTION_EXTRA", 2)
                startActivity(appIntent)
                return
            }
            "ACTION_WIDGET_QR" -> {
                appIntent.putExtra("WIDGET_ACTION_EXTRA", 3)
                startActivity(appIntent)
                return
            }
            "ACTION_WIDGET_STOP_SERVICE" -> {
                // With the admin password on, MainActivity gets code 6 rather than the service
                // being stopped directly.
                val passwordEnabled = SettingsStore.getSetting(this, "use_admin_password")!!.toBoolean()
                if (passwordEnabled) {
                    appIntent.putExtra("WIDGET_ACTION_EXTRA", 6)
                    startActivity(appIntent)
                } else {
                    // Stop service
                    App.stopTrackingService(context)
                }
                return
            }
        }

        // Runtime permissions exist from API 23; below that there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // SOS gets code 1, location 4, and start service 5; any other action opens the
                // activity with no code.
                when (appIntent.action) {
                    "ACTION_WIDGET_SOS" -> appIntent.putExtra("WIDGET_ACTION_EXTRA", 1)
                    "ACTION_WIDGET_LOCATION" -> appIntent.putExtra("WIDGET_ACTION_EXTRA", 4)
                    "ACTION_WIDGET_START_SERVICE" -> appIntent.putExtra("WIDGET_ACTION_EXTRA", 5)
                }
                startActivity(appIntent)
                return
            }
        }

        // Starting the service needs no binding, so this returns before the bind.
        if (appIntent.action == "ACTION_WIDGET_START_SERVICE") {
            App.startTrackingService(context)
            return
        }

        // Binding with BIND_AUTO_CREATE creates the tracking service if needed before the send.
        // Each widget is disabled before its send starts, and the connection is unbound after one
        // dispatch. The application context binds, so the binding outlives this job, which ends
        // right after the bind call.
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                when (appIntent.action) {
                    "ACTION_WIDGET_SOS" -> {
                        // Sending sos
                        SosWidget.updateAll(context, false)
                        WidgetSendActions.sendSos(context, WidgetSendActions.WidgetSendListener(context, "ACTION_WIDGET_SOS"))
                    }
                    "ACTION_WIDGET_LOCATION" -> {
                        // Sending lat lng
                        LocationWidget.updateAll(context, false)
                        WidgetSendActions.sendLocation(context, WidgetSendActions.WidgetSendListener(context, "ACTION_WIDGET_LOCATION"))
                    }
                }
                context.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }

        // The application must implement ServiceLauncher, or this cast throws; it decides which
        // service class is bound.
        val serviceClass = (application as ServiceLauncher).getServiceClass()
        val service = Intent(context, serviceClass)
        context.bindService(service, serviceConnection, BIND_AUTO_CREATE)
    }

    companion object {
        fun enqueueWork(context: Context, work: Intent) {
            // Every enqueue for this service uses the same job id, 1001.
            JobIntentService.enqueueWork(context, WidgetJobService::class.java, 1001, work)
        }
    }
}
