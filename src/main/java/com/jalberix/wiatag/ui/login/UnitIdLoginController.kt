/*
 * Handles sign-in with a unit ID and password: onViewCreated binds the form and sends both the
 * sign-in button and the password field's Done key to attemptLogin. attemptLogin checks network
 * and roaming, then takes the server either from the typed field or from the stored or fixed
 * defaults. Both paths show a progress dialog and call connect, which asks ServerReporter for a
 * check and gets the answer through a ReportCallback. Every callback cancels the shared dialog,
 * then either saves the session settings and navigates on or shows an error toast.
 */
package com.jalberix.wiatag.ui.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.gammagps.gammatag.R
import com.jalberix.wiatag.core.connection.ConnectionSettings
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.lbs.Packet
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.BaseController
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

class UnitIdLoginController : BaseController() {

    /**
     * Null until a connection starts; it is set by both login paths and cancelled by each callback
     * outcome and by the exception handler in attemptLogin.
     */
    private var progressDialog: Dialog? = null
    private lateinit var unitIdEditText: EditText
    private lateinit var serverEditText: EditText
    private lateinit var passwordEditText: EditText

    /**
     * Created with no explicit looper, so it posts to the thread that built the controller; the
     * ReportCallback methods use it to run their UI work there.
     */
    private val handler: Handler = Handler()

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_unit_id_login, container, false)
    }

    override fun getTitle(): String? {
        return getResources()?.getString(R.string.units_id_title)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<View>(R.id.signInButton)
                .setOnClickListener { attemptLogin() }

        // These lateinit fields are assigned only here, so attemptLogin depends on onViewCreated
        // having run first.
        serverEditText = view.findViewById<View>(R.id.serverEditText) as EditText
        unitIdEditText = view.findViewById<View>(R.id.unitIdEditText) as EditText
        passwordEditText = view.findViewById<View>(R.id.passwordEditText) as EditText
        // Returning true consumes the Done action after starting a login; any other action returns
        // false and is left to the default handling.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        // shouldHideServer always returns true, so the server field is hidden and attemptLogin
        // always takes the loginWithServerDefaults path.
        if (shouldHideServer()) {
            serverEditText.visibility = View.GONE
        }
    }

    /**
     * Attempts to sign in with the unit ID and password from the login form. If there is no
     * network connection or sending data in roaming is not allowed, an error is shown and no
     * login attempt is made.
     */
    private fun attemptLogin() {
        try {
            val unitId = unitIdEditText.text.toString()
            val password = passwordEditText.text.toString()

            // Check if device is connected to internet
            if (!DeviceUtils.isNetworkConnected(getActivity())) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.no_network_connection))
                return
            }

            // Check if user sending data in roaming is allowed
            val isUserSendAllowed = SettingsStore.getSetting(getActivity(), "send_data_in_roaming")!!.toBoolean()
            // The stored text becomes true only if it equals "true", ignoring case; any other
            // value blocks sending while the device is roaming.
            if (DeviceUtils.isRoaming(getActivity()) && !isUserSendAllowed) {
                UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.data_sending_in_roaming_disabled))
                return
            }

            // Validate input and connect
            if (shouldHideServer()) {
                loginWithServerDefaults(unitId, password)
            } else {
                validateAndConnect(unitId, password)
            }
        } catch (e: Exception) {
            // Reached by any exception in the steps above, such as a null roaming setting hitting
            // the !! or a failed port conversion; cancelling the dialog also covers one that was
            // already shown.
            e.printStackTrace()
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.unknown_error))
            progressDialog?.cancel()
        }
    }

    private fun validateAndConnect(unitId: String, password: String) {
        val serverInfo = serverEditText.text.toString()
        // Validate input
        if (TextUtils.isEmpty(serverInfo) || TextUtils.isEmpty(unitId)) {
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.please_fill_all_required_fields))
            return
        }

        // Trailing empty pieces are dropped, so "example.org:8080" gives ["example.org", "8080"],
        // while "host:" gives ["host"] and a null port.
        val serverInfoParts = serverInfo.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val port = serverInfoParts.getOrNull(1)

        // Rejects input with no colon, an empty port, or a port such as "80a" that is not all
        // digits.
        if (!serverInfo.contains(":") || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_invalid_server_address))
            return
        }

        // With extra colons only the first two pieces count: "a:1:2" connects to host "a" on port
        // 1.
        val host = serverInfoParts[0]

        // The dialog is shown before connect so that whichever callback fires has a dialog to
        // cancel.
        progressDialog = showProgressDialog(getActivity()!!, R.string.dialog_connecting)

        connect(host, port!!.toInt(), unitId, password)
    }

    private fun loginWithServerDefaults(unitId: String, password: String) {
        @Suppress("DEPRECATION")
        val host: String?
        @Suppress("DEPRECATION")
        val port: Int?
        if (hasCustomServer()) {
            // A custom server config takes priority and supplies the server and port from its
            // first JSON object; otherwise the fixed server string is split at its last colon.
            host = getServerHost()
            port = getServerPort()
        } else if (hasDefaultServer()) {
            host = fixedServerHost()
            port = fixedServerPort().toInt()
        } else {
            host = fixedServerHost()
            port = fixedServerPort().toInt()
        }

        // Only the unit ID is required on this path; an empty password is still sent.
        if (TextUtils.isEmpty(unitId)) {
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.please_fill_all_required_fields))
            return
        }

        progressDialog = showProgressDialog(getActivity()!!, R.string.dialog_connecting)

        // If the custom config yields no object, host or port is null and this line throws, which
        // attemptLogin's catch turns into the unknown-error toast.
        connect(host!!, port!!, unitId, password)
    }

    /**
     * Asks the server to check the unit ID and the provided password.
     *
     * @param server the server IP or host
     * @param port the server port
     * @param unitId the unit ID to log in
     * @param password the unit password to authorize a session
     */
    private fun connect(server: String, port: Int, unitId: String, password: String) {
        val connectionSettings = ConnectionSettings(server, port, unitId, password, true, false, 0)
        // Each callback body goes through handler.post, so the dialog and toasts are handled on
        // the handler's thread, whichever thread ServerReporter reports from.
        ServerReporter.requestCrcCheck(getActivity(), connectionSettings, object : ReportCallback() {

            override fun onConnectFailed() {
                handler.post {
                    progressDialog?.cancel()
                    @Suppress("DEPRECATION")
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.failed_to_connect))
                }
            }

            override fun onSendFailed() {
                handler.post {
                    progressDialog?.cancel()
                    @Suppress("DEPRECATION")
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.unknown_error))
                }
            }

            override fun onReply(packet: Packet) {
                handler.post {
                    progressDialog?.cancel()
                    val packetResult = packet.resultCode
                    // Stays the unknown-error text for any result other than Success and the two
                    // errors checked below.
                    var errorMessage: String? = getResources()?.getString(R.string.unknown_error)

                    if (packetResult == Packet.PacketResult.Success) {
                        // Save the server IP/host and the port
                        SettingsStore.setSetting(getActivity(), "server_host", server)
                        SettingsStore.setSetting(getActivity(), "server_port", port.toString())
                        // Save the unit password
                        SettingsStore.setSetting(getActivity(), "unit_password", password)
                        AppUtils.onUnitIdChanged(getActivity(), unitId)

                        AnalyticsHelper.logCustomEvent("Successful login via " + LoginMethod.UNIT_ID)

                        // Pops back to a pending unit settings screen if one is in the stack;
                        // otherwise it goes home or to mode selection, depending on the stored
                        // user mode.
                        this@UnitIdLoginController.navigateAfterLogin()
                    } else {
                        if (packetResult == Packet.PacketResult.ErrorNoSuchUnit) {
                            errorMessage = getResources()?.getString(R.string.invalid_unique_id)
                        } else if (packetResult == Packet.PacketResult.ErrorIncorrectPassword) {
                            errorMessage = getResources()?.getString(R.string.incorrect_password)
                        }
                        UiMessages.showToastText(getActivity(), errorMessage)
                    }
                }
            }
        })
    }
}
