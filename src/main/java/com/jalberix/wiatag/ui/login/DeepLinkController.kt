/*
 * Turns an incoming link into a unit login: after the admin password check, the connection values
 * either come straight from the link's query or are fetched as JSON from a config link by a
 * background task. Both paths write the same fields and end in validateAndConnect, which wipes
 * local state and starts a CRC check with a LoginCallback. start then reports remote control
 * state, asks for permissions in turn and opens MainActivity once the permission and overlay steps
 * are done. Every dead end closes the activity, either at once or through finishDelayed.
 */
package com.jalberix.wiatag.ui.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gammagps.gammatag.R
import com.jalberix.wiatag.App
import com.jalberix.wiatag.Constants
import com.jalberix.wiatag.core.connection.ConnectionSettings
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.lbs.Packet
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.ui.settings.admin.RemoteControlSettings
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.PushRegistry
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The view is a plain filled background, so every message to the user comes from toasts and
 * dialogs.
 */
class DeepLinkController : com.bluelinelabs.conductor.Controller() {
    /**
     * Request codes that tell the location permission results apart from the overlay settings
     * result in the callbacks below.
     */
    private val locationRequestCode = 80
    private val overlayRequestCode = 81

    /**
     * Connection values shared by both link paths, filled before validateAndConnect reads them;
     * the last three are only set from a fetched config.
     */
    private var host: String? = null
    private var port: String? = null
    private var uid: String? = null
    private var password: String? = null
    private var mode: String? = null
    private var adminPassword: String? = null
    private var remoteControl: String? = null
    private var bleId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = View(getActivity())
        view.setBackgroundResource(R.color.color_primary)
        return view
    }

    /**
     * Runs on attach, so the flow starts again each time the view is attached; without an intent
     * nothing happens.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        val intent = getActivity()!!.intent ?: return
        val link = intent.dataString
        // On failure the activity is finished, so no value from the link is read before the admin
        // password passes.
        UiMessages.checkAdminPassword(getActivity(), object : AppUtils.DualCallback {
            override fun onSuccess() {
                // Both branches go through the same unit_id check before connecting, so an already
                // set up unit is only replaced after the user confirms.
                if (isConfigLink(link)){
                    fetchConfig(link)
                }else{
                    host = link.getQueryParameter("host")
                    port = link.getQueryParameter("port")
                    uid = link.getQueryParameter("uid")
                    // A missing password becomes an empty string, while missing host, port, uid or
                    // mode stay null and are checked in validateAndConnect.
                    password = link.getQueryParameter("password")?:""
                    mode = link.getQueryParameter("mode")

                    val unitId = SettingsStore.getSetting(getActivity(),"unit_id")
                    if (unitId.isNotEmpty()) {
                        showChangeUnitDialog()
                    } else {
                        validateAndConnect()
                    }
                }

            }

            override fun onFailure() {
                getActivity()!!.finish()
            }
        })
    }
    /**
     * Updates the security provider before the https fetch; any failure is printed and the fetch
     * still goes ahead.
     */
    private fun initPlayServices() {
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getActivity()!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    companion object {
        /** The one test for a config link, also applied to scanned links. */
        fun isConfigLink(link: String?): Boolean {
            // The scheme and host are lowercased before comparing, so letter case in the link does
            // not matter. The dot in the suffix check means only the exact host or one of its
            // subdomains matches, not a host that merely ends in the same letters. A link without
            // a host or path is never a config link.
            if (link == null) return false
            val uri = Uri.parse(link)
            val scheme = uri.scheme?.lowercase(Locale.US)
            val linkHost = uri.host?.lowercase(Locale.US) ?: return false
            val path = uri.path ?: return false
            return (scheme == "https" || scheme == "http") &&
                (linkHost == "wiatag.com" || linkHost.endsWith(".wiatag.com")) &&
                path.startsWith("/l/")
        }
    }

    /**
     * Any http scheme is rewritten before the URL goes to ConfigFetchTask, for example an http
     * link is requested as https with the same host and path.
     */
    private fun fetchConfig(s: String?) {
        initPlayServices()
        // The config holds the unit and admin passwords, so an http link is fetched over https too.
        ConfigFetchTask(this).execute(Uri.parse(s).buildUpon().scheme("https").build().toString())
    }

    /**
     * Copies the fields into locals so the null checks hold for the values used below. The checks
     * run in a fixed order: required values, mode, network, then roaming. Each one shows a toast
     * and closes the activity before the reset that wipes state, settings and logs.
     */
    private fun validateAndConnect() {
        val host = this.host
        val port = this.port
        val uid = this.uid
        val mode = this.mode
        try {
            if (host.isNullOrBlank() || port.isNullOrBlank() || uid.isNullOrBlank()) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.login_link_not_enough_params))
                getActivity()?.finishDelayed()
                return
            }
            // Mode is optional, but when given it must be digits only and within 0..3: "2" passes,
            // while "5" and "-1" are rejected.
            if (!mode.isNullOrBlank() && (!TextUtils.isDigitsOnly(mode) || (Integer.parseInt(mode!!) !in 0..3))) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_invalid_mode))
                getActivity()?.finishDelayed()
                return
            }
            if (!DeviceUtils.isNetworkConnected(getActivity())) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.no_network_connection))
                getActivity()?.finishDelayed()
                return
            }
            // The stored setting is parsed with Boolean.valueOf, so an empty or unknown value
            // counts as false and blocks sending while roaming.
            val dataInRoamingEnabled = java.lang.Boolean.valueOf(SettingsStore.getSetting(getActivity(), "send_data_in_roaming"))!!
            if (DeviceUtils.isRoaming(getActivity()) && !dataInRoamingEnabled) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.data_sending_in_roaming_disabled))
                getActivity()?.finishDelayed()
                return
            }
            App.resetState(getActivity())
            SettingsStore.clearAllSettings(getActivity())
            AppUtils.deleteLogs(getActivity(), false)
            // The progress dialog is handed to LoginCallback, which then owns closing it.
            val progressDialog = showProgressDialog(getActivity()!!, R.string.dialog_connecting)
            // A port that is not a number makes parseInt throw; the catch below turns that into
            // the unknown error toast and a delayed finish.
            val settings = ConnectionSettings(this.host, Integer.parseInt(port), uid, password, true, false, 0)
            // Remote control is only passed on when the config held exactly "1"; any other value
            // or a missing key gives false.
            ServerReporter.requestCrcCheck(getActivity()!!.applicationContext, settings, LoginCallback(this,this.host!!, port, uid, password, mode, progressDialog, LoginMethod.DEEPLINK, true, adminPassword, remoteControl == "1",bleId))
        } catch (e: Exception) {
            e.printStackTrace()
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.unknown_error))
            getActivity()?.finishDelayed()
        }
    }

    /**
     * Holds the controller directly and writes its private fields in onPostExecute, on the main
     * thread.
     */
    private class ConfigFetchTask (private val deepLinkController: DeepLinkController) :
        AsyncTask<String, Void, String?>() {
        /**
         * Marks a 404 reply so it can be told apart from the empty string returned for every other
         * failure.
         */
        private val notFound = "HTTP_NOT_FOUND"

        override fun doInBackground(vararg params: String?): String? {
            return requestConfig(*params)
        }

        /**
         * Skips the result if the controller has no activity any more, so no dialog is shown for a
         * closed screen.
         */
        override fun onPostExecute(result: String?) {
            // The screen may have been closed while the config was fetched.
            if (deepLinkController.getActivity() != null)
                applyConfig(result)
        }

        /**
         * Only the first URL is used. The result is the body on 200, the marker on 404, and an
         * empty string for any other code or exception.
         */
        private fun requestConfig(vararg urls: String?): String {
            var response = ""
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urls[0])
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "WiaTag")

                // Connect and read each time out after 10 seconds, so a network without reply ends
                // as the no network dialog.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.connect()

                when (connection.responseCode) {
                    200 -> {
                        response = connection.inputStream.reader().buffered().readText()
                    }
                    404 -> {
                        response = notFound
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
            return response
        }

        /**
         * An empty result shows the no network dialog and the 404 marker shows the missing values
         * dialog; otherwise the reply must be a JSON object.
         */
        private fun applyConfig(s: String?) {
            if (s.isNullOrEmpty()) {
                deepLinkController.showNoNetworkDialog()
            } else if (s==notFound){
                deepLinkController.showNotEnoughParamsDialog()
            }
            else {
                val postData = try {
                    JSONObject(s)
                } catch (e: JSONException) {
                    // Not the config, e.g. a network's own login page: the config host was not reached.
                    deepLinkController.showNoNetworkDialog()
                    return
                }
                // Only keys present in the JSON set fields, so a config without host, port or uid
                // leaves them null and validateAndConnect rejects it.
                if (postData.has("host"))
                    deepLinkController.host = postData.getString("host")
                if (postData.has("port"))
                    deepLinkController.port = postData.getString("port")
                if (postData.has("uid"))
                    deepLinkController.uid = postData.getString("uid")
                if (postData.has("pass"))
                    deepLinkController.password = postData.getString("pass")

                if (postData.has("mode"))
                    deepLinkController.mode = postData.getString("mode")
                if (postData.has("adminPassword"))
                    deepLinkController.adminPassword = postData.getString("adminPassword")
                if (postData.has("remoteControl"))
                    deepLinkController.remoteControl = postData.getString("remoteControl")
                if (postData.has("bleid"))
                    // Uppercased with Locale.US so the ID does not depend on the device's language
                    // rules.
                    deepLinkController.bleId = postData.getString("bleid").uppercase(Locale.US)

                val unitId = SettingsStore.getSetting(deepLinkController.getActivity(),"unit_id")
                if (unitId.isNotEmpty()) {
                    deepLinkController.showChangeUnitDialog()

                } else {
                    deepLinkController.validateAndConnect()
                }


            }
        }
    }

    /**
     * Yes continues with the values already stored in the fields; No closes the activity without
     * changing any settings.
     */
    private fun showChangeUnitDialog() {
        android.support.v7.app.AlertDialog.Builder(getActivity()!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.change_unit_alert)
            .setPositiveButton(
                android.R.string.yes
            ) { dialog, which ->
                validateAndConnect()
            }
            .setNegativeButton(android.R.string.no) { dialog, which ->
                getActivity()!!.finish()
            }
            .create()
            .show()
    }

    /**
     * The only button closes the activity, so a failed fetch ends the flow.
     */
    private fun showNoNetworkDialog() {
        android.support.v7.app.AlertDialog.Builder(getActivity()!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.no_network_connection)
            .setPositiveButton(
                android.R.string.yes,
                { dialog, which ->
                    getActivity()!!.finish()
                }
            ).create()
            .show()
    }

    private fun showNotEnoughParamsDialog() {
        android.support.v7.app.AlertDialog.Builder(getActivity()!!)
            .setTitle(R.string.app_name)
            .setMessage(R.string.login_link_not_enough_params)
            .setPositiveButton(
                android.R.string.yes,
                { _, _ ->
                    getActivity()!!.finish()
                }
            ).create()
            .show()
    }

    /**
     * Sends the remote control state first and then starts the permission request chain; the
     * setting below is written at once, before any permission result.
     */
    fun start() {
        connectToServer(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(RemoteControlSettings.requiredPermissions(), locationRequestCode)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity()!!,Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), locationRequestCode)
            }
        } else {
            openMainActivity()
        }
        SettingsStore.setSetting(getActivity(), "enable_remote_control", true.toString())
    }

    /**
     * Returns false when it has opened the overlay settings screen, so the flow then goes on in
     * onActivityResult and not at the caller.
     */
    private fun checkOverlayPermission(): Boolean {
        // Проверяем разрешение на отображение поверх других приложений для Android 6.0 или выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${getActivity()?.packageName}")
                )
                startActivityForResult(intent, overlayRequestCode)
                return false
            }
        }

        return true
    }

    /**
     * A result for the location request code leads to a second request for background location, or
     * to the overlay check.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == locationRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location is asked for once, after the other permissions; its own
                // result goes on whether granted or denied.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity()!!,Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED
                        && Manifest.permission.ACCESS_BACKGROUND_LOCATION !in permissions) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), locationRequestCode)
                } else {
                    if (checkOverlayPermission())
                        openMainActivity()
                }
            } else {
                if (checkOverlayPermission())
                    openMainActivity()
            }
        }
    }

    /**
     * MainActivity is opened whatever the result code, so leaving the overlay screen without
     * granting still goes on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == overlayRequestCode) {
            openMainActivity()
        }
    }

    /**
     * Does nothing when offline, or when roaming while sending in roaming is off. An empty chat
     * setting counts as false. The registration ID comes from the push registry when Play Services
     * are available, otherwise from the default ID built from keyFirst.
     */
    private fun connectToServer(showNotification: Boolean) {
        if (DeviceUtils.isNetworkConnected(getActivity())) {
            val workInRoaming =
                java.lang.Boolean.valueOf(SettingsStore.getSetting(getActivity(), "send_data_in_roaming"))
            if (!DeviceUtils.isRoaming(getActivity()) || workInRoaming) {
                val settings = AppUtils.buildConnectionConfig(getActivity())
                val chatIsEnabled : Boolean
                if (SettingsStore.getSetting(getActivity(), "KEY_CHAT_IS_ENABLED").isNotEmpty()){
                    chatIsEnabled = SettingsStore.getSetting(getActivity(), "KEY_CHAT_IS_ENABLED").toBoolean()
                }else{
                    chatIsEnabled = false
                }
                val notificationRegistrationId: String? = if (AppUtils.isGooglePlayServicesAvailable(getActivity())) {
                    PushRegistry.getRegistrationId(getActivity())
                } else {
                    Packet.RemoteControlPacketBuilder.defaultId(Constants.keyFirst)
                }
                ServerReporter.sendRemoteControlState(
                    getActivity(),
                    showNotification,
                    chatIsEnabled,
                    settings, notificationRegistrationId,
                    SilentConnectionListener(), Constants.keyFirst
                )
            }
        }
    }

    /**
     * The new task flags clear the current task, so the deep link screen is not left behind
     * MainActivity.
     */
    private fun openMainActivity() {
        getActivity()!!.finish()

        val mainActivityIntent =
            Intent(getActivity(), MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        getActivity()!!.startActivity(mainActivityIntent)
    }

    /**
     * Ignores every result, so the state report in connectToServer neither shows messages nor
     * changes the flow.
     */
    class SilentConnectionListener : ReportCallback() {
        override fun onConnectFailed() {}
        override fun onReply(packet: Packet) {}
        override fun onSendFailed() {}
    }

}
