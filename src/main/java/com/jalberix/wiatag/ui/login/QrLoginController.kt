/*
 * Shows the login choice screen. It pushes the account or unit-id login controllers, or starts a
 * QR scan once camera and storage permissions are granted. If DeepLinkController recognises a
 * scanned result as a config link, MainActivity is restarted with the link as its data; otherwise
 * the result is parsed as a login link. That link must pass checks on its parameters, the network
 * and the roaming setting, and each failed check ends with a toast. When every check passes, a
 * progress dialog is shown and a CRC check request goes to the server with a LoginCallback that
 * handles the reply.
 */
package com.jalberix.wiatag.ui.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.gammagps.gammatag.R
import com.jalberix.wiatag.QrReaderActivity
import com.jalberix.wiatag.core.connection.ConnectionSettings
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.MainActivity
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.prefs.SettingsStore

/**
 * Экран авторизации по QR-коду (сканирование и обработка deeplink).
 */
class QrLoginController : Controller() {

    /**
     * Matched in onRequestPermissionsResult, just as qrRequestCode is matched for the scan result
     * in onActivityResult.
     */
    private val permissionRequestCode = 94

    companion object {
        private const val qrRequestCode = 101
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_login, container, false)
        bindViews(view)
        return view
    }

    /**
     * Привязывает обработчики кнопок данного контроллера
     */
    private fun bindViews(view: View) {
        view.findViewById<View>(R.id.accountNameButton)
            .setOnClickListener { getRouter().pushController(RouterTransaction.with(AccountsLoginController())) }
        view.findViewById<View>(R.id.unitIdButton)
            .setOnClickListener { getRouter().pushController(RouterTransaction.with(UnitIdLoginController())) }
        view.findViewById<View>(R.id.qrcodeButton)
            .setOnClickListener { checkPermissionsAndScan() }

        view.findViewById<View>(R.id.helpTextView).visibility = View.GONE
    }

    /**
     * Метод обращается к перечню разрешений (на камеру и чтение данных из ExternalStorage). При успешном получении всех разрешений запускается интент с считыванием QR-кода. Иначе - запрашивается перечень разрешений.
     */
    private fun checkPermissionsAndScan() {
        // Below API level M, permissions are granted at install time, so the scan starts directly.
        // On newer levels, both permissions are requested together if either one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity()?.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || getActivity()?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                permissionRequestCode
            )
            return
        }

        QrReaderActivity.launch(this, qrRequestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Rescans only when the camera and storage results, in the order requested, are both
        // granted; any denial leaves the screen idle. The recursive call checks again before
        // launching.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsAndScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan or another request code is ignored.
        if (requestCode == qrRequestCode && resultCode == android.app.Activity.RESULT_OK) {
            var result = QrReaderActivity.getResult(data)
            if (DeepLinkController.isConfigLink(result)) {
                // Config links are not handled on this screen: the activity is finished and
                // MainActivity is started in a fresh task, with the link as ACTION_VIEW data.
                getActivity()!!.finish()
                val intent = Intent(getActivity(), MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.data = Uri.parse(result)
                intent.action = Intent.ACTION_VIEW
                getActivity()!!.startActivity(intent)
            } else {
                if (!result.startsWith("wiatag://"))
                    result = "wiatag://login?$result"

                val host = result.getQueryParameter("host")
                val port = result.getQueryParameter("port")
                val unitId = result.getQueryParameter("uid")
                // The password is optional and defaults to empty, while host, port and uid are
                // required.
                val password = result.getQueryParameter("password") ?: ""
                val mode = result.getQueryParameter("mode")

                if (host.isNullOrBlank() || port.isNullOrBlank() || unitId.isNullOrBlank()) {
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.login_link_not_enough_params))
                    return
                }

                // The port must be a number, e.g. "20963"; "abc" or "99999999999" is refused.
                if (port.toIntOrNull() == null) {
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_invalid_server_address))
                    return
                }

                // The mode is optional. When present, it must be all digits and within 0..3, the
                // same range LoginCallback.saveUserMode accepts. For example, "a" fails the digit
                // check, "5" fails the range check, and an overflowing digit string becomes -1 and
                // is refused.
                if (!mode.isNullOrBlank()) {
                    if (!TextUtils.isDigitsOnly(mode)) {
                        UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_invalid_mode))
                        return
                    }

                    val intMode = mode.toIntOrNull() ?: -1
                    if (intMode < 0 || intMode > 3) {
                        UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_invalid_mode))
                        return
                    }
                }

                // All checks run before any dialog opens, so a refused login shows only a toast.
                if (!DeviceUtils.isNetworkConnected(getActivity())) {
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.no_network_connection))
                    return
                }

                // Only the text "true", in any case, counts as enabled, so while roaming, login is
                // blocked unless the user turned this setting on.
                val sendDataInRoaming = SettingsStore.getSetting(getActivity(), "send_data_in_roaming").toBoolean()
                if (DeviceUtils.isRoaming(getActivity()) && !sendDataInRoaming) {
                    UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.data_sending_in_roaming_disabled))
                    return
                }

                val progressDialog = showProgressDialog(getActivity()!!, R.string.dialog_connecting)
                // The port already passed toIntOrNull, so parseInt cannot throw here.
                val connectionSettings = ConnectionSettings(host, Integer.parseInt(port), unitId, password, true, false, 0)
                // The callback holds this controller and leaves finishActivity, rescanOnFailure
                // and the rest at their defaults, so a success ends in navigateAfterLogin on this
                // controller.
                val callback = LoginCallback(
                    this,
                    host,
                    port,
                    unitId,
                    password,
                    mode,
                    progressDialog,
                    LoginMethod.QR_CODE
                )
                ServerReporter.requestCrcCheck(
                    getActivity(),
                    connectionSettings,
                    callback
                )
            }
        }
    }
}
