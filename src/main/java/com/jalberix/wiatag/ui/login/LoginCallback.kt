/*
 * Handles the server's reply to a login attempt made from a login screen, and applies the result
 * on the main thread. When it is created, it reads a bundled settings asset on a background
 * thread. If that text is not empty, it adds a user mode named after the app and applies the text
 * as remote configuration. Connection and send failures show a toast and close the progress
 * dialog. A success reply stores the connection, user mode, admin password and BLE settings, then
 * either restarts MainActivity or lets the controller navigate; any other result code is turned
 * into an error toast.
 */
package com.jalberix.wiatag.ui.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import com.bluelinelabs.conductor.Controller
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.lbs.Packet
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.RemoteConfig
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.model.UserModeEntity
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * With finishActivity, a success restarts MainActivity in a fresh task and a failure finishes the
 * current activity. rescanOnFailure makes a success restart the scan instead, and then requires
 * the controller to be a DeepLinkController, because rescanQrCode casts it.
 */
class LoginCallback(
    private val controller: Controller,
    private val host: String,
    private val port: String,
    private val unitId: String,
    private val password: String?,
    private val userMode: String?,
    private val progressDialog: Dialog,
    private val loginMethod: LoginMethod,
    private val finishActivity: Boolean = false,
    private val adminPassword: String? = null,
    private val rescanOnFailure: Boolean = false,
    private val bleUuid: String? = null
) : ReportCallback() {

    /**
     * Captured once when the callback is built and may be null, so later uses mostly go through
     * safe calls.
     */
    private val activity = controller.getActivity()


    init {
        // The asset is read off the main thread, and the result is posted to the activity's main
        // looper so the SettingsStore writes and the remote config run there.
        Thread {
            val settings = AppUtils.readAssetText(activity?.resources?.assets, "settings.json")
            val resultHandler = Handler(activity?.mainLooper)
            resultHandler.post {
                if (settings.isNotEmpty()) {
                    val userModes = SettingsStore.getUserModes(activity?.applicationContext)
                    val modeName = activity?.resources?.getString(R.string.app_name)
                    userModes.add(UserModeEntity(modeName, System.currentTimeMillis()))
                    SettingsStore.saveUserModes(activity?.applicationContext, userModes)
                    // The new mode is appended, so its index is size - 1: for example, two stored
                    // modes become three and user_mode becomes "2".
                    SettingsStore.setSetting(activity?.applicationContext, "user_mode", (userModes.size - 1).toString())
                    SettingsStore.clearCurrentUserMode()
                    RemoteConfig.applyRemoteConfig(activity?.applicationContext, settings)
                }
            }
        }.start()
    }

    /**
     * Here onConnectFailed is treated as a failed connection: it shows the error and closes the dialog.
     */
    override fun onConnectFailed() {
        activity.runOnMainThread {
            UiMessages.showToastText(it.applicationContext, it.getString(R.string.failed_to_connect))
            hideDialogAndFinish(it)
        }
    }

    /**
     * Handled like onConnectFailed, only with the generic unknown-error text.
     */
    override fun onSendFailed() {
        activity.runOnMainThread {
            UiMessages.showToastText(it, it.getString(R.string.unknown_error))
            hideDialogAndFinish(it)
        }
    }

    override fun onReply(packet: Packet) {
        activity.runOnMainThread {
            // Hidden before the result code is checked, so the dialog closes on both success and
            // error replies.
            progressDialog.hide()
            val resultCode = packet.resultCode
            if (resultCode == Packet.PacketResult.Success) {
                // Server settings are written only on a success result, so a rejected login leaves
                // the earlier ones in place.
                SettingsStore.setSetting(it, "server_host", host)
                SettingsStore.setSetting(activity, "server_port", port)
                SettingsStore.setSetting(activity, "unit_password", password)

                AppUtils.onUnitIdChanged(activity, unitId)
                saveUserMode()
                // Runs only when rescanOnFailure is set; the same flag also stops the activity
                // restart below.
                rescanQrCode()
                saveAdminPassword()
                saveBleUuid()
                AnalyticsHelper.logCustomEvent("Successful login via " + loginMethod.name)

                if (finishActivity) {
                    if (!rescanOnFailure) {
                        it.finish()
                        it.startActivity(
                            Intent(
                                it,
                                MainActivity::class.java
                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                    }
                } else {
                    controller.navigateAfterLogin()
                }
            } else {
                // Default text for any result code other than the two mapped below.
                var error = it.getString(R.string.unknown_error)
                if (resultCode == Packet.PacketResult.ErrorNoSuchUnit) {
                    error = it.getString(R.string.invalid_unique_id)
                } else if (resultCode == Packet.PacketResult.ErrorIncorrectPassword) {
                    error = it.getString(R.string.incorrect_password)
                }

                UiMessages.showToastText(it, error)
                // Outside finishActivity mode, the login screen stays open so the user can try
                // again.
                if (finishActivity) {
                    it.finishDelayed()
                }
            }
        }
    }

    /**
     * Hides the dialog from a 5 ms post rather than directly. Handler() uses the looper of the
     * calling thread.
     */
    private fun hideDialogAndFinish(activity: Activity) {
        Handler().postDelayed({
            progressDialog.hide()
            if (finishActivity) {
                activity.finish()
            }
        }, 5)
    }

    /**
     * Stores the user mode from the login data only when there is no bundled settings.json, since
     * the init block adds a mode in that case. userMode must be digits in 0..3, which indexes
     * user_modes_titles: for example, "2" picks the third title, stores an entry with id 2, and
     * points user_mode at the last index.
     */
    private fun saveUserMode() {
        val settings = AppUtils.readAssetText(activity?.resources?.assets, "settings.json")

        if (settings.isNullOrEmpty()) {
            if (!userMode.isNullOrBlank() && TextUtils.isDigitsOnly(userMode)) {
                val modeId = userMode.toInt()
                if (modeId in 0..3) {
                    val userModeTitle = activity!!.resources
                        .getStringArray(R.array.user_modes_titles)[Integer.parseInt(userMode)]

                    val userModes = SettingsStore.getUserModes(activity)

                    userModes.add(
                        UserModeEntity(userModeTitle, System.currentTimeMillis(), Integer.parseInt(userMode))
                    )
                    SettingsStore.saveUserModes(activity, userModes)
                    SettingsStore.setSetting(activity, "user_mode", (userModes.size - 1).toString())
                }
            }
        }
    }

    private fun rescanQrCode() {
        if (rescanOnFailure) {
            (controller as DeepLinkController).start()
        }
    }

    /**
     * Both keys are always written, so a login without an admin password clears one left by an
     * earlier login.
     */
    private fun saveAdminPassword() {
        if (!adminPassword.isNullOrBlank()) {
            SettingsStore.setSetting(activity, "admin_password", adminPassword)
            SettingsStore.setSetting(activity, "use_admin_password", true.toString())
        } else {
            SettingsStore.setSetting(activity, "admin_password", "")
            SettingsStore.setSetting(activity, "use_admin_password", false.toString())
        }
    }

    /**
     * A blank UUID is stored as empty with use_ble false. applyBleSettings runs for any non-empty
     * UUID, including a blank one such as " ", and needs the application context to be App.
     */
    private fun saveBleUuid() {
        if (!bleUuid.isNullOrBlank()) {
            SettingsStore.setSetting(activity, "ble_uuid", bleUuid)
            SettingsStore.setSetting(activity, "use_ble", true.toString())
        } else {
            SettingsStore.setSetting(activity, "ble_uuid", "")
            SettingsStore.setSetting(activity, "use_ble", false.toString())
        }

        if (bleUuid != null && bleUuid.isNotEmpty() && activity != null) {
            (activity.applicationContext as App).applyBleSettings()
        }
    }

}
