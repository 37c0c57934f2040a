/*
 * Lists the account's units whose hardware type is named WiaTag, and logs in as the unit the user
 * taps. When the view is created with no adapter yet, loadUnits posts one batch request that holds
 * a unit search and a hardware-type query. The callback reads the hardware-type reply into hwType
 * and accountIp, then sorts and shows the units on the UI thread. A tap saves the server host,
 * port, unit password and unit id, then navigates on as after a login; "create unit" pushes
 * CreateUnitController with the same args.
 */
package com.jalberix.wiatag.ui.unit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.BaseController
import com.jalberix.wiatag.ui.login.LoginMethod
import com.jalberix.wiatag.ui.login.fixedServerHost
import com.jalberix.wiatag.ui.login.fixedServerPort
import com.jalberix.wiatag.ui.login.navigateAfterLogin
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.WialonApi
import com.jalberix.wiatag.util.prefs.SettingsStore
import com.jalberix.wiatag.views.CircularProgressView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class UnitsController(args: Bundle) : BaseController(args) {

    /**
     * Checked in onViewCreated: while it is null, a newly created view starts a fresh load instead
     * of reattaching an adapter.
     */
    private var unitsAdapter: UnitAdapter? = null
    /**
     * Set by readHwTypes from the args. If either this or hwType stays blank, the item click falls
     * back to a fixed host and port.
     */
    private var accountIp: String? = null
    private var hwType: String? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_units, container, false)
    }

    override fun getTitle(): String? {
        return getResources()?.getString(R.string.units_title)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // The progress spinner stays visible until showUnits or onFailure hides it.
        if (unitsAdapter == null) {
            val progressBar = view.findViewById<CircularProgressView>(com.jalberix.wiatag.ResourceIds.Id.progress)

            progressBar.visibility = View.VISIBLE
            loadUnits()
        } else {
            val listView = view.findViewById<ListView>(com.jalberix.wiatag.ResourceIds.Id.unitsList)
            listView.adapter = unitsAdapter
        }

        // The click listener is attached in both branches, so reattached and freshly loaded lists
        // both respond to taps.
        val listView = view.findViewById<ListView>(com.jalberix.wiatag.ResourceIds.Id.unitsList)
        listView.onItemClickListener = itemClickListener

        val createUnit = view.findViewById<TextView>(com.jalberix.wiatag.ResourceIds.Id.createUnit)
        createUnit.setOnClickListener {
            getRouter()
                    .pushController(RouterTransaction.with(CreateUnitController(getArgs()))
                            .pushChangeHandler(HorizontalChangeHandler())
                            .popChangeHandler(HorizontalChangeHandler()))
        }
    }

    private fun loadUnits() {
        try {
            // The reply array follows the order of the requests in buildRequestParams. Index 0 is
            // the search_items result and index 1 is the get_hw_types result.
            WialonApi.postBatch(getArgs().getString("wialon_sdk_url"), buildRequestParams(), object : WialonApi.JsonArrayCallback() {
                @Throws(JSONException::class)
                override fun onSuccess(result: JSONArray) {
                    val hwTypesArray = result.getJSONArray(1)
                    readHwTypes(hwTypesArray)

                    val jsonObject = result.getJSONObject(0)
                    showUnits(jsonObject)
                }

                // A failed request only hides the spinner. The empty-list text is not shown, so
                // the screen is left blank.
                override fun onFailure() {
                    this@UnitsController.getActivity()?.runOnUiThread {
                        val v = this@UnitsController.getView()
                        if (v != null) {
                            val progressBar = v.findViewById<CircularProgressView>(com.jalberix.wiatag.ResourceIds.Id.progress)
                            progressBar?.visibility = View.GONE
                        }
                    }
                }
            })
        } catch (e: JSONException) {
            // Catches JSON errors raised while the request params are being built.
            e.printStackTrace()
        }

    }

    @Throws(JSONException::class)
    private fun readHwTypes(hwTypes: JSONArray) {
        // Only the first hardware-type entry is read. If the reply is empty or not an object, both
        // hwType and accountIp stay null.
        if (hwTypes.length() > 0 && hwTypes.get(0) is JSONObject) {
            if (hwTypes.getJSONObject(0).has("tp")) {
                hwType = hwTypes.getJSONObject(0).getString("tp")
            }

            if (getArgs().containsKey("wialon_account_ip")) {
                accountIp = getArgs().getString("wialon_account_ip")
            }
        }
    }

    private fun showUnits(result: JSONObject) {
        var unitFound = false
        // optJSONArray returns null when "items" is missing or is not an array, and that case
        // falls through to the empty message.
        val items = result.optJSONArray("items")
        if (items != null && items.length() > 0) {
            val units = ArrayList<JSONObject>()

            for (i in 0 until items.length()) {
                val unit = items.optJSONObject(i)
                val unitId = unit.optString("uid")
                // A unit is kept only if it has "nm" and a non-empty "uid". For example, with
                // three items where one lacks "uid", the list shows two rows.
                if (unit != null && unit.has("nm") && unit.has("uid") && unitId != null && unitId.isNotEmpty()) {
                    units.add(unit)
                }
            }

            // The sort ignores case, so "alpha" comes before "Beta".
            Collections.sort(units, NameComparator.NAME_COMPARATOR)

            if (units.size > 0) {
                unitFound = true
                val unitsArray = units.toTypedArray()
                getActivity()?.runOnUiThread {
                    val v = getView()
                    if (v != null) {
                        val listView = v.findViewById<ListView>(com.jalberix.wiatag.ResourceIds.Id.unitsList)
                        if (listView != null) {
                            listView.adapter = UnitAdapter(getView()?.context, unitsArray)
                        }
                    }

                    getView()?.let { it.findViewById<CircularProgressView>(com.jalberix.wiatag.ResourceIds.Id.progress)?.visibility = View.GONE }
                }
            }
        }

        // This is reached when the reply has no items or none of them pass the filter. The empty
        // text is shown and the spinner is hidden.
        if (!unitFound) {
            getActivity()?.runOnUiThread {
                getView()?.let { it.findViewById<TextView>(com.jalberix.wiatag.ResourceIds.Id.empty)?.visibility = View.VISIBLE }
                getView()?.let { it.findViewById<CircularProgressView>(com.jalberix.wiatag.ResourceIds.Id.progress)?.visibility = View.GONE }
            }
        }
    }

    @Throws(JSONException::class)
    private fun buildRequestParams(): String {
        val params = JSONArray()

        val searchItemsParam = buildSearchItemsRequest()
        params.put(searchItemsParam)

        val getHwTypesParam = buildHwTypesRequest()
        params.put(getHwTypesParam)

        // Builds a form body "params=<json array>&sid=<session id>". Locale.US keeps the
        // formatting independent of the device locale.
        return String.format(Locale.US, "params=%s&sid=%s", params.toString(), getArgs().getString("wialon_sid_key"))
    }

    @Throws(JSONException::class)
    private fun buildSearchItemsRequest(): JSONObject {
        val searchItemsParam = JSONObject()
        searchItemsParam.put("svc", "core/search_items")

        // Asks for units (avl_unit) whose rel_hw_type_name property matches "WiaTag", with the
        // flags and range given as literals.
        val paramsString = "{\"spec\":{\"itemsType\":\"avl_unit\",\"sortType\":\"sys_name\",\"propName\":\"rel_hw_type_name\",\"propValueMask\":\"WiaTag\",\"or_logic\":0},\"force\":1,\"flags\":257,\"from\":0,\"to\":4294967295}"

        val searchJsonObject = JSONObject(paramsString)
        searchItemsParam.put("params", searchJsonObject)

        return searchItemsParam
    }

    @Throws(JSONException::class)
    private fun buildHwTypesRequest(): JSONObject {
        val hwTypesParam = JSONObject()
        hwTypesParam.put("svc", "core/get_hw_types")

        // Asks only for hardware types named WiaTag, which readHwTypes then reads as the first
        // entry.
        val paramString = "{\"filterType\":\"name\",\"filterValue\":[\"WiaTag\"],\"includeType\":false,\"ignoreRename\":true}"

        val hwJsonObject = JSONObject(paramString)
        hwTypesParam.put("params", hwJsonObject)
        return hwTypesParam
    }

    /**
     * On tap, the host and port are resolved and saved before the unit settings, and navigation
     * happens last.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
        try {
            var host = accountIp
            var port = hwType
            // Without a known account address and port, use the SDK server's host and the default port
            if (host.isNullOrBlank() || port.isNullOrBlank()) {
                if (args.getString("wialon_sdk_url", "") == System.getProperty("tracking.api.url", "https://api.tracking.example")) {
                    host = fixedServerHost()
                } else {
                    // A malformed SDK URL throws here and is caught below. Nothing is then saved
                    // and no navigation happens.
                    host = URL(args.getString("wialon_sdk_url", "")).host
                }

                port = fixedServerPort()
            }

            SettingsStore.setSetting(getActivity(), "server_host", host)
            SettingsStore.setSetting(getActivity(), "server_port", port)

            // optString gives an empty string when the unit has no "psw", so an empty password is
            // stored.
            val unitPassword = (adapterView.adapter as? UnitAdapter)?.getItem(position)?.optString("psw")
            SettingsStore.setSetting(getActivity(), "unit_password", unitPassword)
            val unitId = (adapterView.adapter as? UnitAdapter)?.getItem(position)?.optString("uid")
            // The tapped unit's uid is handed to AppUtils.onUnitIdChanged before the analytics
            // event and navigation.
            AppUtils.onUnitIdChanged(getActivity(), unitId)
            AnalyticsHelper.logCustomEvent("Successful login via " + LoginMethod.ACCOUNT)
            this@UnitsController.navigateAfterLogin()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }


    /**
     * The ArrayAdapter is given nameTextView as its text field. getView then rewrites that field
     * with "nm" and also fills the uid view.
     */
    private class UnitAdapter
    (context: Context?, items: Array<JSONObject>) : ArrayAdapter<JSONObject>(context, R.layout.item_unit, R.id.nameTextView, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
            // Without this, the base adapter would show the JSONObject's toString() instead of the
            // name.
            nameTextView.text = getItem(position)!!.optString("nm")

            val idTextView = view.findViewById<TextView>(R.id.uid)
            idTextView.text = getItem(position)!!.optString("uid")
            return view
        }

    }

    /**
     * Orders units by "nm", ignoring case. A missing name compares as an empty string, so such
     * units sort first.
     */
    private class NameComparator : Comparator<JSONObject> {
        override fun compare(first: JSONObject, second: JSONObject): Int {
            return compareByName(first, second)
        }

        fun compareByName(first: JSONObject, second: JSONObject): Int {
            return String.CASE_INSENSITIVE_ORDER.compare(first.optString("nm"), second.optString("nm"))
        }

        companion object {
            /**
             * A single shared instance is used, since the comparator keeps no state.
             */
            val NAME_COMPARATOR = NameComparator()
        }
    }

}
