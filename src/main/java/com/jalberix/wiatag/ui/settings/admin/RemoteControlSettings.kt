/*
 * Builds the admin screen that toggles remote control and exports the remote configuration as
 * shared text. Turning the switch on goes through canEnableRemoteControl, which walks a chain of
 * gates: the runtime permission batch, then background location, then the overlay permission. Each
 * gate that is not met launches a request and returns false. The permission and activity result
 * callbacks then rerun the later gates and redraw the switch row. The switch's update callback
 * hands the value to sendRemoteControlState, and on any failure saveRemoteControlOption writes
 * back the opposite value under the same enable_remote_control key.
 */
package com.jalberix.wiatag.ui.settings.admin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast
import com.gammagps.gammatag.R
import com.jalberix.wiatag.Constants
import com.jalberix.wiatag.core.connection.ConnectionSettings
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.lbs.Packet
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushRegistry
import com.jalberix.wiatag.util.RemoteConfig
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

class RemoteControlSettings : BaseSettingsController() {

    /**
     * Created in getItems and used by the result callbacks to find and redraw the switch row, so
     * those callbacks rely on getItems having run first.
     */
    private lateinit var remoteControl: TitleSummarySwitchItem

    override fun getTitle(): String? {
        return resources?.getString(R.string.remote_control)
    }

    /**
     * Request codes for the runtime permission batch, the background location request and the
     * overlay settings screen.
     */
    private val permissionRequestCode = 90
    private val backgroundLocationRequestCode = 91
    private val overlayRequestCode = 91

    /**
     * Passed to the switch as canChangeState. If the stored preference already reads "true"
     * (ignoring case), it returns true at once, so switching off runs no checks. Anything else
     * counts as off. Each missing permission triggers a request and returns false, which leaves
     * the enabling to the result callbacks.
     */
    private fun canEnableRemoteControl(): Boolean {
        val remoteControlAsString = SettingsStore.getSetting(activity, "enable_remote_control")
        val isRemoteControlEnabled = remoteControlAsString.toBoolean()
        if (isRemoteControlEnabled) {
            return true
        }

        // Runtime checks exist only from API 23; on older devices the flow goes straight to the
        // later checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasAllPermissions()) {
                requestPermissions(requiredPermissions(), permissionRequestCode)
                return false
            }
        }

        // From API 29, background location is checked on its own, after the base batch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasBackgroundLocationPermission) {
                // This holds the negation of shouldShowRequestPermissionRationale. When the system
                // would show a rationale, the permission is requested again. Otherwise a dialog
                // sends the user to the app's details screen.
                val hasDeniedPermission = !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                if (!hasDeniedPermission) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), backgroundLocationRequestCode)
                } else {
                    val message = resources?.getString(R.string.background_location_from_settings)
                    UiMessages.showTextOkDialog(activity,
                        message,
                        resources?.getString(R.string.go_to_settings),
                        object : UiMessages.DialogCallback {
                            override fun onOk() {
                                super.onOk()
                                openAppSettings(activity!!)
                            }
                        })
                }
                return false
            }
        }

        // Last gate. It can itself launch the overlay settings screen and return false.
        return hasOverlayPermission()
    }

    /**
     * Opens the system details page for this package, where permissions can be granted by hand.
     */
    fun openAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + activity.packageName)
        activity.startActivity(intent)
    }

    /**
     * True only when every entry from requiredPermissions is granted. A null activity yields
     * false, because the null safe-call result never equals PERMISSION_GRANTED.
     */
    private fun hasAllPermissions(): Boolean {
        for (permission in requiredPermissions()) {
            if (activity?.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    /**
     * Side effect: when the overlay permission is missing on API 23+, this starts the overlay
     * settings screen for result before returning false. So a result handler that calls it reopens
     * that screen if the user came back without granting it.
     */
    private fun hasOverlayPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                    "package:" + activity?.packageName
                )
            )
            startActivityForResult(intent, overlayRequestCode)
            return false
        }

        return true
    }

    /**
     * After the overlay screen returns, this rechecks the permission. If it is now granted, it
     * sets forceUpdate on the switch and redraws its row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasOverlayPermission()) {
                remoteControl.forceUpdate = true
                // If the adapter or its items are null, index 0 is used instead.
                adapter?.notifyItemChanged(adapter?.items?.indexOf(remoteControl) ?: 0)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Even after the base batch, a missing background location grant on API 29+ starts
            // that request. The rest is left to the backgroundLocationRequestCode branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val hasBackgroundLocationPermission = ContextCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasBackgroundLocationPermission) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), backgroundLocationRequestCode)
                    return
                }
            }

            // Only the first result is examined; for the batch from requiredPermissions that entry
            // is CAMERA.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasOverlayPermission()) {
                    remoteControl.forceUpdate = true
                    adapter?.notifyItemChanged(adapter?.items?.indexOf(remoteControl) ?: 0)
                }
            }

            return
        }

        // Reached after either background location request. A grant moves on to the overlay check.
        if (requestCode == backgroundLocationRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasOverlayPermission()) {
                    remoteControl.forceUpdate = true
                    adapter?.notifyItemChanged(adapter?.items?.indexOf(remoteControl) ?: 0)
                }
            }

            return
        }
    }

    /**
     * Builds a new remoteControl on each call, replacing the instance that the callbacks refer to.
     */
    override fun getItems(): ArrayList<SettingsItem> {
        remoteControl = TitleSummarySwitchItem(
            title = resources?.getString(R.string.remote_control),
            preferenceKey = "enable_remote_control",
            summaryProvider = { resources?.getString(R.string.allow_remote_control) },
            updateCallback = { newValue -> sendRemoteControlState(newValue) },
            canChangeState = ::canEnableRemoteControl
        )
        // The export row fetches the remote configuration JSON and offers it as plain text through
        // a share chooser.
        return arrayListOf(
            TitleItem(getTitle()),
            remoteControl,
            TitleSummaryIconItem(
                resources?.getString(R.string.config_export),
                callback = {
                    val json = RemoteConfig.getRemoteConfigJson(
                        activity
                    )
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, json)
                    startActivity(Intent.createChooser(intent, resources?.getString(R.string.choose_app)))
                }
            )
        )
    }

    /**
     * Stores newValue under the switch's key, then shows a toast and redraws the row. With the
     * default errorMessageId, the toast is the failure template filled with messageId's string;
     * passing -1 shows messageId's string alone. Callers pass !newValue, so a failed attempt to
     * enable stores "false".
     */
    private fun saveRemoteControlOption(
        messageId: Int,
        newValue: Boolean,
        errorMessageId: Int = R.string.failed_to_apply_remote_control_option
    ) {
        SettingsStore.setSetting(activity, "enable_remote_control", newValue.toString())
        // The toast and redraw are posted to the UI thread. If activity is null, neither happens,
        // although the setting was already written.
        activity?.runOnUiThread {
            val message = if (errorMessageId == -1)
                resources?.getString(messageId)
            else
                resources?.getString(errorMessageId, resources?.getString(messageId))
            UiMessages.showToast(
                activity, message, Toast.LENGTH_LONG
            )
            // Exceptions from the redraw are printed and swallowed, so the stored value and toast
            // still stand.
            try {
                adapter?.notifyItemChanged(adapter?.items?.indexOf(remoteControl) ?: 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reports the new switch value to the server. A missing network, blocked roaming, an unknown
     * unit, a wrong password, or a connect or send failure each store the opposite value, rolling
     * the switch back. Success keeps the new value.
     */
    private fun sendRemoteControlState(newValue: Boolean) {
        // check if we have connection issues
        if (!DeviceUtils.isNetworkConnected(activity)) {
            saveRemoteControlOption(R.string.no_network_connection, !newValue)
            return
        }

        // Roaming blocks sending only when the send_data_in_roaming setting is not "true".
        val isDataSendingEnabledAsString = SettingsStore.getSetting(activity, "send_data_in_roaming")
        val isDataSendingEnabled = isDataSendingEnabledAsString.toBoolean()
        if (DeviceUtils.isRoaming(activity)) {
            if (!isDataSendingEnabled) {
                saveRemoteControlOption(R.string.data_sending_in_roaming_disabled, !newValue)
                return
            }
        }

        // build config
        val connectionConfig: ConnectionSettings = AppUtils.buildConnectionConfig(activity)

        //generate chat property
        val isChatEnabledAsString = SettingsStore.getSetting(activity, "KEY_CHAT_IS_ENABLED")
        val isChatEnabled = isChatEnabledAsString.toBoolean()

        // Uses the push registration id when Google Play services are available, otherwise a
        // default id built from Constants.keyFirst.
        val deviceToken = if (AppUtils.isGooglePlayServicesAvailable(activity)) {
            PushRegistry.getRegistrationId(activity)
        } else {
            Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst)
        }

        // sending packet
        ServerReporter.sendRemoteControlState(
            activity,
            newValue,
            isChatEnabled,
            connectionConfig,
            deviceToken,
            object : ReportCallback() {
                override fun onReply(packet: Packet) {
                    // Only two error codes roll back; any other non-success code keeps the new
                    // value.
                    when (packet.getResultCode()) {
                        Packet.PacketResult.Success -> {
                            // the new value stays
                        }
                        Packet.PacketResult.ErrorNoSuchUnit -> {
                            saveRemoteControlOption(R.string.invalid_unique_id, !newValue)
                        }
                        Packet.PacketResult.ErrorIncorrectPassword -> {
                            saveRemoteControlOption(R.string.incorrect_password, !newValue)
                        }
                        else -> {}
                    }
                }

                // Connect and send failures share one message and the same rollback.
                override fun onConnectFailed() {
                    saveRemoteControlOption(R.string.failed_to_connect, !newValue)
                }

                override fun onSendFailed() {
                    saveRemoteControlOption(R.string.failed_to_connect, !newValue)
                }
            },
            Constants.keyFirst
        )
    }

    companion object {
        /**
         * Vendor platform permission names, appended by requiredPermissions together with four
         * literal ones.
         */
        private val autoUpdateCheckPermission = "com.garmin.android.platform.permission.AUTO_UPDATE_CHECK_CONFIG"
        private val receiveUpdateEventsPermission = "com.garmin.android.platform.permission.RECEIVE_SOFTWARE_UPDATE_EVENTS"
        private val rebootToInstallPermission = "com.garmin.android.platform.permission.REBOOT_TO_INSTALL_UPDATE"
        private val toggleAdbOverWifiPermission = "com.garmin.android.platform.permission.TOGGLE_ADB_OVER_WIFI"
        private val silentInstallPermission = "com.garmin.android.platform.permission.SILENT_INSTALL"

        /**
         * Builds the batch that hasAllPermissions checks and canEnableRemoteControl requests. It
         * holds seven platform permissions, plus ACTIVITY_RECOGNITION on API 29+, plus nine vendor
         * strings when Constants.keyFirst is non-null, for at most 17 entries.
         */
        fun requiredPermissions(): Array<String> {
            val basePermissions = mutableListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                basePermissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }

            // Garmin device permissions
            if (Constants.keyFirst != null) {
                basePermissions.addAll(
                    arrayOf(
                        "com.garmin.android.fleet.permission.DEVICE_MANAGER_PROVIDER",
                        "com.garmin.dashcam.permission.DASHCAM_PROVIDER",
                        "com.garmin.android.fleet.permission.NAVIGATION_PROVIDER",
                        "com.garmin.android.comm.permission.SERIAL_PORT",
                        autoUpdateCheckPermission,
                        receiveUpdateEventsPermission,
                        rebootToInstallPermission,
                        toggleAdbOverWifiPermission,
                        silentInstallPermission
                    )
                )
            }

            return basePermissions.toTypedArray()
        }
    }
}
