/*
 * The home screen's controller turns button taps into tracking start and stop, screen pushes, a
 * power-save toggle and a black-box upload. It keeps the status views in step through
 * refreshState, which re-reads every state on each call. refreshState runs on attach, on any
 * broadcast the receiver gets, and after each action finishes or fails. The receiver is registered
 * in onAttach and unregistered in onDetach, so updates arrive only while the view is attached.
 * Starting can first go through a permission request, and a grant calls startTracking again.
 */
package com.jalberix.wiatag.ui.dashboard

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.view.ViewPager
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.core.ServiceLauncher
import com.jalberix.wiatag.core.TrackingService
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationDatabase
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.chat.ChatController
import com.jalberix.wiatag.ui.send.transition.RevealFadeChangeHandler
import com.jalberix.wiatag.ui.settings.SettingsScreen
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.util.ArrayList

/**
 * The home screen: the pages of DashboardPagerAdapter, the tracking switch, the GPS, internet and
 * service state, the chat, settings, power-save and upload buttons and the FAB menu. The argument
 * KEY_CONTROLLER_ACTION 5 starts tracking (once the location permission is granted), 6 stops it
 * (after the admin password check).
 */
class HomeController : Controller() {

    /**
     * Request code matched in onRequestPermissionsResult; only a grant for this code goes on to
     * start tracking.
     */
    private val locationPermissionRequest = 1

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent's action is ignored, so every registered broadcast refreshes all
            // indicators.
            refreshState()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_home, container, false)

        view.findViewById<ViewPager>(ResourceIds.Id.pager).adapter = DashboardPagerAdapter(this)

        view.findViewById<SwitchCompat>(ResourceIds.Id.startStopSwitch).setOnClickListener {
            // The click has already toggled the switch, so checked means the user turned it on.
            // The switch keeps that toggled state until refreshState sets it back to the real
            // service state, for example after a denied permission or a wrong password.
            if ((it as SwitchCompat).isChecked) startTracking() else stopTracking()
        }
        view.findViewById<View>(ResourceIds.Id.chatButton).setOnClickListener {
            router.pushController(RouterTransaction.with(ChatController()).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
        }
        view.findViewById<View>(ResourceIds.Id.settingsButton).setOnClickListener {
            router.pushController(RouterTransaction.with(SettingsScreen()).pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
        }
        view.findViewById<View>(ResourceIds.Id.powerSafeButton).setOnClickListener { togglePowerSave() }
        view.findViewById<View>(ResourceIds.Id.uploadButton).setOnClickListener { button ->
            button.isEnabled = false
            // The button stays disabled until the send callback, so repeated taps cannot start
            // overlapping uploads.
            SendHelper.sendBlackBox(activity) {
                // Posting to the button runs the re-enable and refresh on the UI thread, whatever
                // thread the callback comes from.
                button.post {
                    button.isEnabled = true
                    refreshState()
                }
            }
        }
        view.findViewById<View>(R.id.fabButton).setOnClickListener { fab ->
            router.pushController(RouterTransaction.with(FabMenuController())
                    .pushChangeHandler(RevealFadeChangeHandler(fab, view, false))
                    .popChangeHandler(RevealFadeChangeHandler(fab, view, false)))
        }
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val filter = IntentFilter("action_update_service_status")
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction("com.jalberix.wiatag.CHAT_MESSAGE_ACTION")
        activity?.registerReceiver(stateReceiver, filter)
        // Broadcasts sent while detached were missed, so the state is read once here.
        refreshState()

        // getInt gives 0 when the key is absent, so a normal attach runs neither branch.
        when (args.getInt("KEY_CONTROLLER_ACTION")) {
            5 -> startTracking()
            6 -> stopTracking()
        }
        // Removing the action means a later re-attach, such as returning from chat, does not
        // repeat the start or stop.
        args.remove("KEY_CONTROLLER_ACTION")
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        activity?.unregisterReceiver(stateReceiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty if the request was interrupted. Only index 0 is checked, since
        // one permission is requested. A denial does nothing more here, because the switch was
        // already reset before the request.
        if (requestCode == locationPermissionRequest && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startTracking()
        }
    }

    /**
     * The switch follows the service once it has started (its state broadcast).
     */
    private fun startTracking() {
        val activity = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The service is not running yet, so this sets the switch back to off while the
            // permission dialog is shown.
            refreshState()
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionRequest)
            return
        }
        (activity.application as ServiceLauncher).start(activity)
    }

    private fun stopTracking() {
        UiMessages.checkAdminPassword(activity, object : AppUtils.DualCallback {
            override fun onSuccess() {
                // The password dialog can outlive the screen, so a detached controller skips the
                // stop.
                val activity = activity ?: return
                (activity.application as ServiceLauncher).stop(activity)
            }

            override fun onFailure() {
                // A wrong password puts the switch back to on, since the service is still running.
                refreshState()
            }
        })
    }

    /**
     * Power-save mode as the low-battery receiver sets it: a running service restarts with it.
     */
    private fun togglePowerSave() {
        val activity = activity ?: return
        // toBoolean is true only for "true", ignoring case, so a missing value counts as off and
        // the first tap stores "true".
        val enabled = SettingsStore.getSetting(activity, "enable_power_save_mode").toBoolean()
        SettingsStore.setSetting(activity, "enable_power_save_mode", (!enabled).toString())
        if (TrackingService.isRunning(activity)) {
            App.restartService(activity)
        }
        refreshState()
    }

    private fun refreshState() {
        // Also reached from broadcasts and async callbacks, which may arrive after the view or
        // activity is gone.
        val view = view ?: return
        val activity = activity ?: return
        val running = TrackingService.isRunning(activity)
        view.findViewById<SwitchCompat>(ResourceIds.Id.startStopSwitch).isChecked = running
        view.findViewById<View>(ResourceIds.Id.statusServiceState).isActivated = running
        view.findViewById<View>(ResourceIds.Id.statusGpsConnection).isActivated = AppUtils.isGpsEnabled(activity)
        view.findViewById<View>(ResourceIds.Id.statusInternetConnection).isActivated = DeviceUtils.isNetworkConnected(activity)
        view.findViewById<View>(ResourceIds.Id.powerSafeButton).isActivated =
                SettingsStore.getSetting(activity, "enable_power_save_mode").toBoolean()

        // The unread count that ChatMessagesReceiver keeps and the chat screen clears
        val chatEnabled = SettingsStore.getSetting(activity, "KEY_CHAT_IS_ENABLED").toBoolean()
        // A missing count reads as 0, which hides the indicator.
        val unread = activity.getSharedPreferences("unread_chat_shared_prefs", Context.MODE_PRIVATE)
                .getInt("key_unread_chat_messages_count", 0)
        val chatIndicator = view.findViewById<TextView>(ResourceIds.Id.chatButtonIndicator)
        chatIndicator.text = unread.toString()
        AppUtils.setViewsVisible(chatEnabled, view.findViewById(ResourceIds.Id.chatButton))
        // Both conditions are needed. With chat disabled and 3 unread, the button and the
        // indicator are both hidden.
        AppUtils.setViewsVisible(chatEnabled && unread > 0, chatIndicator)

        // Shown while the black box holds messages not yet sent
        LocationDatabase.getInstance(activity).getLocationsWithLimit(1, object : LocationDatabase.LocationsCallback {
            override fun onLocations(locations: ArrayList<LocationEntity>) {
                val indicator = view.findViewById<View>(ResourceIds.Id.uploadButtonIndicator)
                // Posted so the visibility change runs on the UI thread, whatever thread the
                // database callback uses.
                indicator.post { AppUtils.setViewsVisible(locations.isNotEmpty(), indicator) }
            }
        })
    }
}
