/*
 * Registers the current phone as a new unit on a Wialon server and then stores the connection
 * settings the app uses. bindViews fills in a default name from the device maker and model and a
 * unit ID taken from the telephony device ID or from a random UUID. It also looks up the hardware
 * type id once, through core/get_hw_types, and keeps it in deviceTypeId. Submitting the form
 * validates the fields and then runs a chain of requests: core/create_unit, then core/batch to set
 * the device type, password and optional phone, then handleBatchResult. handleBatchResult either
 * deletes the new unit or saves the settings and navigates on. Every request reads the server URL
 * and session from the arguments bundle.
 */
package com.jalberix.wiatag.ui.unit

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.ui.BaseController
import com.jalberix.wiatag.ui.login.fixedServerPort
import com.jalberix.wiatag.ui.login.navigateAfterLogin
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.UiMessages
import com.jalberix.wiatag.util.WialonApi
import com.jalberix.wiatag.util.prefs.SettingsStore
import com.jalberix.wiatag.views.CircularProgressView
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CreateUnitController(args: Bundle) : BaseController(args) {
    /**
     * Request code checked in onRequestPermissionsResult to recognise the READ_PHONE_STATE answer.
     */
    private val reqPermissionCode = 7
    /**
     * Stays -1 until loadHardwareType finds an id, and is sent unchanged to both core/create_unit
     * and unit/update_device_type.
     */
    private var deviceTypeId: Long = -1

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
            return inflater.inflate(R.layout.controller_new_unit, container, false)
    }

    override fun getTitle(): String? {
            return getResources()?.getString(R.string.create_unit_title)
    }

    override fun bindViews(view: View) {
            super.bindViews(view)

        // Capitalises the first letter of the manufacturer and adds the model after two spaces, so
        // "samsung" and "SM-G960F" give "Samsung  SM-G960F".
        val unitName = view.findViewById<View>(ResourceIds.Id.unitName) as EditText?
        unitName?.setText(Character.toUpperCase(Build.MANUFACTURER[0]).toString() + Build.MANUFACTURER.substring(1) + "  " + Build.MODEL)

        view.findViewById<Button>(ResourceIds.Id.createUnit).setOnClickListener(createClickListener)
        // The Done key on the phone field submits the form like the button does; it passes a null
        // view, which onClick accepts.
        view.findViewById<EditText>(ResourceIds.Id.unitPhone).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createClickListener.onClick(null)
                    handled = true
                }
                return handled
            }
        })

        // Runtime permission requests exist from API 23; on older versions the device ID is read
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activity = getActivity()
                val permission = android.Manifest.permission.READ_PHONE_STATE
                if (activity == null || activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // A random 8-character ID is set first, so the field passes the 8-character
                    // minimum even if the permission is denied. requestDeviceId overwrites it if
                    // the permission is granted later.
                    view.findViewById<EditText>(ResourceIds.Id.unitUid).setText(UUID.randomUUID().toString().substring(0, 8))
                    requestPermissions(arrayOf(permission), reqPermissionCode)
                } else {
                    requestDeviceId()
                }
        } else {
                requestDeviceId()
        }

        loadHardwareType()
    }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            // Only the first grant result is checked because a single permission is requested; a
            // denial keeps the random ID.
            if (requestCode == reqPermissionCode && grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestDeviceId()
                }
            }
    }

    @SuppressLint("MissingPermission")
    private fun requestDeviceId() {
            val telephonyManager = getActivity()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // From Android 10 the device ID is kept from ordinary apps: asking throws a SecurityException.
            if (telephonyManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && telephonyManager.deviceId != null) {
                // The phone number is only filled in when a device ID was available, and only if
                // the line number is non-null.
                getView()?.findViewById<EditText>(ResourceIds.Id.unitUid)?.setText(telephonyManager.deviceId)
                if (telephonyManager.line1Number != null) {
                    getView()?.findViewById<EditText>(ResourceIds.Id.unitPhone)?.setText(telephonyManager.line1Number)
                }
            } else {
                // The first 8 characters of a random UUID meet the UID length check in
                // createClickListener.
                getView()?.findViewById<EditText>(ResourceIds.Id.unitUid)?.setText(UUID.randomUUID().toString().substring(0, 8))
            }
    }

    private fun loadHardwareType() {
            // The form is locked until the hardware-type answer arrives; both callbacks unlock it
            // through runOnUiThread before touching views.
            showLoading(true)

            try {
                // Asks for hardware types filtered by the name "WiaTag"; only the first entry of
                // the returned array is used.
                val json =
                    JSONObject("{\"filterType\":\"name\",\"filterValue\":[\"WiaTag\"],\"includeType\":false,\"ignoreRename\":true}")
                WialonApi.postForm(
                    getArgs().getString("wialon_sdk_url"), WialonApi.buildParams(
                        "core/get_hw_types",
                        getArgs().getString("wialon_sid_key"),
                        json
                    ), object : WialonApi.JsonArrayCallback() {
                        override fun onSuccess(result: JSONArray) {
                            val deviceType = result.optJSONObject(0)
                            // Only a present id other than -1 replaces the default, so an empty
                            // array or a missing id leaves deviceTypeId at -1.
                            if (deviceType != null && deviceType.has("id") && deviceType.optLong("id", -1L) != -1L) {
                                deviceTypeId = deviceType.optLong("id")
                            }

                            getActivity()?.runOnUiThread { showLoading(false) }
                        }

                        override fun onFailure() {
                            getActivity()?.runOnUiThread { showLoading(false) }
                        }
                    })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
    }

    /**
     * Fades the form to 10% opacity and disables the button and all inputs while a request is
     * running, so a second submit can't start.
     */
    private fun showLoading(show: Boolean) {
            getView()?.findViewById<CircularProgressView>(ResourceIds.Id.progress)?.visibility = if (show) View.VISIBLE else View.GONE
            getView()?.findViewById<LinearLayout>(ResourceIds.Id.formData)?.alpha = if (show) 0.1f else 1.0f
            getView()?.findViewById<Button>(ResourceIds.Id.createUnit)?.isEnabled = !show
            getView()?.findViewById<EditText>(ResourceIds.Id.unitName)?.isEnabled = !show
            getView()?.findViewById<EditText>(ResourceIds.Id.unitPhone)?.isEnabled = !show
            getView()?.findViewById<EditText>(ResourceIds.Id.unitUid)?.isEnabled = !show
            getView()?.findViewById<EditText>(ResourceIds.Id.unitPassword)?.isEnabled = !show
    }

    private val createClickListener = object : View.OnClickListener {
        // Every check runs before deciding, so all invalid fields show their messages at once;
        // createUnit is called only when all checks pass.
        override fun onClick(v: View?) {
            clearFieldErrors()

            val unitName = getView()?.findViewById<EditText>(ResourceIds.Id.unitName)?.text.toString()
            val unitUid = getView()?.findViewById<EditText>(ResourceIds.Id.unitUid)?.text.toString()
            val unitPassword = getView()?.findViewById<EditText>(ResourceIds.Id.unitPassword)?.text.toString()
            val unitPhone = getView()?.findViewById<EditText>(ResourceIds.Id.unitPhone)?.text.toString()

            var success = true
            // The name needs at least 4 characters and the UID at least 8.
            if (unitName.length < 4) {
                getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitNameLayout)?.error = getResources()?.getString(R.string.unit_name_error)
                success = false
            }

            if (unitUid.length < 8) {
                getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitUidLayout)?.error = getResources()?.getString(R.string.unit_uid_error)
                success = false
            }

            // The phone is optional. If given, it must be "+" followed only by digits, with at
            // least 8 characters in total: "+1234567" passes, while "12345678" fails for lacking
            // the plus.
            if (!unitPhone.isEmpty() && !(unitPhone.length >= 8 && unitPhone.substring(0, 1) == "+" && TextUtils.isDigitsOnly(unitPhone.substring(1, unitPhone.length)))) {
                getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitPhoneLayout)?.error = getResources()?.getString(R.string.unit_phone_error)
                success = false
            }

            if (success) {
                createUnit(unitName, unitUid, unitPassword, unitPhone)
            }
        }
    }

    private fun clearFieldErrors() {
        // Clears messages left by the previous attempt so that only the current errors remain.
        getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitNameLayout)?.error = null
        getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitUidLayout)?.error = null
        getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitPasswordLayout)?.error = null
        getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitPhoneLayout)?.error = null
    }

    private fun createUnit(unitName: String, unitUid: String, unitPassword: String, unitPhone: String) {
        try {
            // The creator id comes from the "user" object in the stored login answer. Without it
            // the method returns without sending a request or showing a message.
            val creator = JSONObject(getArgs().getString("wialon_login_answer")).optJSONObject("user")
            if (creator != null && creator.has("id")) {
                val params = JSONObject()
                params.put("name", unitName)
                params.put("creatorId", creator.optLong("id"))
                params.put("deviceTypeId", deviceTypeId)
                params.put("dataFlags", 1)

                showLoading(true)
                // Success requires an "item" object with an id other than -1; any other answer
                // reuses onFailure, which unlocks the form and shows the error toast.
                WialonApi.postForm(getArgs().getString("wialon_sdk_url"), WialonApi.buildParams("core/create_unit", getArgs().getString("wialon_sid_key"), params), object : WialonApi.JsonObjectCallback() {
                    override fun onSuccess(result: JSONObject) {
                        val newUnit = result.optJSONObject("item")
                        if (newUnit != null && newUnit.has("id") && newUnit.optLong("id", -1L) != -1L) {
                            // Runs on the callback's thread; updateUnit only builds and posts the
                            // batch, and hands the results to the UI thread.
                            updateUnit(newUnit.optLong("id"), unitUid, unitPassword, unitPhone)
                        } else {
                            onFailure()
                        }
                    }

                    override fun onFailure() {
                        getActivity()?.runOnUiThread {
                            showLoading(false)
                            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_creating_unit))
                        }
                    }
                })
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun updateUnit(newUnitId: Long, unitUid: String, unitPassword: String, unitPhone: String) {
        try {
            // Order matters: handleBatchResult reads index 0 as the device-type result, index 1 as
            // the password result and index 2 as the phone result.
            val batch = JSONArray()

            // Numeric ids are interpolated into the JSON text, while the user-typed strings are
            // added with put(), so quotes in them are escaped.
            val deviceTypeParams = JSONObject("{\"itemId\":$newUnitId,\"deviceTypeId\":$deviceTypeId}")
            deviceTypeParams.put("uniqueId", unitUid)
            batch.put(JSONObject("{\"svc\":\"unit/update_device_type\",\"params\":${deviceTypeParams.toString()}}"))

            val passwordParams = JSONObject("{\"itemId\":$newUnitId}")
            passwordParams.put("accessPassword", unitPassword)
            batch.put(JSONObject("{\"svc\":\"unit/update_access_password\",\"params\":${passwordParams.toString()}}"))

            // The phone call is appended only when a phone was entered, so the batch has 2 or 3
            // entries.
            if (unitPhone.isNotEmpty()) {
                val phoneParams = JSONObject("{\"itemId\":$newUnitId}")
                phoneParams.put("phoneNumber", unitPhone)
                batch.put(JSONObject("{\"svc\":\"unit/update_phone\",\"params\":${phoneParams.toString()}}"))
            }

            WialonApi.postForm(getArgs().getString("wialon_sdk_url"), WialonApi.buildParams("core/batch", getArgs().getString("wialon_sid_key"), batch), object : WialonApi.JsonArrayCallback() {
                override fun onSuccess(result: JSONArray) {
                    getActivity()?.runOnUiThread { handleBatchResult(result, newUnitId, unitPhone, unitUid, unitPassword) }
                }

                override fun onFailure() {
                    getActivity()?.runOnUiThread { handleBatchResult(null, newUnitId, unitPhone, unitUid, unitPassword) }
                }
            })
        } catch (e: Exception) {
            // Any exception while building or posting the batch is handled like a failed batch, so
            // the new unit is deleted and the error toast is shown.
            getActivity()?.runOnUiThread { handleBatchResult(null, newUnitId, unitPhone, unitUid, unitPassword) }
        }
    }

    /**
     * A null result stands for a failed or unsent batch and is treated as an error.
     */
    private fun handleBatchResult(result: JSONArray?, newUnitId: Long, unitPhone: String, unitUid: String, unitPassword: String) {
        var error = false
        val deviceTypeUpdateResult = result?.optJSONObject(0)
        val passwordUpdateResult = result?.optJSONObject(1)

        // The answer must have 2 or 3 entries, and the first two must be objects; any other shape
        // counts as an error.
        if (result != null && (result.length() == 2 || result.length() == 3) && deviceTypeUpdateResult != null && passwordUpdateResult != null) {
            // Verificar si el UID ya existe
            if (deviceTypeUpdateResult.has("error")) {
                getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitUidLayout)?.error = getResources()?.getString(R.string.unit_uid_exists_error)
                error = true
            }

            // A password error shows only the general toast, with no field message.
            if (!error && passwordUpdateResult.has("error")) {
                error = true
            }

            // Verificar phrone si fue ingresado
            if (!unitPhone.isEmpty() && (result.length() != 3 || result.optJSONObject(2) == null || (result.optJSONObject(2).has("error")))) {
                getView()?.findViewById<TextInputLayout>(ResourceIds.Id.unitPhoneLayout)?.error = getResources()?.getString(R.string.unit_phone_exists_error)
                error = true
            }
        } else {
            error = true
        }

        // On any error the unit created moments earlier is deleted, so no partly configured unit
        // is left on the server.
        if (error) {
            UiMessages.showToastText(getActivity(), getResources()?.getString(R.string.error_creating_unit))
            deleteUnit(newUnitId)
        } else {
            // Si se creó correctamente guardar configuración del local server
            try {
                if ("https://hst-api.wialon.com" == getArgs().getString("wialon_sdk_url", ""))
                    SettingsStore.setSetting(
                        getActivity(),
                        "server_host",
                        ""
                    )
                else
                    SettingsStore.setSetting(
                        getActivity(),
                        "server_host", URL(getArgs().getString("wialon_sdk_url", "")).host
                    )
                // The port comes from fixedServerPort and the entered password is stored for later
                // use by the app.
                SettingsStore.setSetting(getActivity(), "server_port", fixedServerPort())
                SettingsStore.setSetting(getActivity(), "unit_password", unitPassword)

                // Propagar cambios
                AppUtils.onUnitIdChanged(getActivity(), unitUid)
                // Runs only after the host, port, password and unit ID have been written.
                this.navigateAfterLogin()
            } catch (e: MalformedURLException) {
                // A malformed URL skips saving the port, the password and the unit ID and skips
                // navigation; the form is still unlocked below.
                e.printStackTrace()
            }
        }
        // Runs on both the error and the success path, so the form never stays locked after a
        // batch answer.
        showLoading(false)
    }

    private fun deleteUnit(newUnitId: Long) {
        try {
            // The request is sent with a null callback, so the result of the deletion is not
            // reported or retried.
            WialonApi.postForm(getArgs().getString("wialon_sdk_url"), WialonApi.buildParams("item/delete_item", getArgs().getString("wialon_sid_key"), JSONObject("{\"itemId\":$newUnitId}")), null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
