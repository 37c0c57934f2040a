/*
 * Shows the values of the current status as a two-column grid and sends the value the user taps.
 * onCreateView() reads the current status index and the stored selected value from SettingsStore,
 * and it builds StatusValuesAdapter only when the index fits the status list. A tap checks
 * location permission, disables the grid and sends the name and value through SendHelper. It also
 * records them in TrackingService and settings straight away. The grid is re-enabled and the
 * highlight moved only when SendHelper runs the callback.
 */
package com.jalberix.wiatag.ui.dashboard

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.core.TrackingService
import com.jalberix.wiatag.ui.settings.admin.StatusEditScreen
import com.jalberix.wiatag.util.model.StatusEntity
import com.jalberix.wiatag.util.prefs.SettingsStore

class StatusesController() : Controller() {
    /**
     * Stays -1 when there are no statuses, and the edit button then passes that -1 to
     * StatusEditScreen.
     */
    private var currentStatusIndex : Int = -1
    private val permissionRequestCode = 81

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView =
            inflater.inflate(R.layout.controller_statuses, container, false)
        val values = rootView.findViewById<RecyclerView>(ResourceIds.Id.statusValues)
        // Two columns, so four values take two rows.
        values.layoutManager = GridLayoutManager(activity, 2)

        val statuses = SettingsStore.getStatuses(activity)
        if (statuses.size > 0) {
            this.currentStatusIndex = SettingsStore.getSetting(activity, "current_status").toInt()

            // current_status_value is an index into the current status's values, matching the
            // adapter positions compared against selectedIndex.
            val currentStatusValue = SettingsStore.getSetting(activity, "current_status_value").toInt()

            // An out-of-range index leaves the grid with no adapter, so it shows no values.
            if (this.currentStatusIndex >= 0 && currentStatusIndex < statuses.size) {
                val current = statuses.get(currentStatusIndex)
                val nameText = rootView.findViewById<TextView>(ResourceIds.Id.statusName)
                nameText?.text = current.getName()
                val adapter = StatusValuesAdapter(current, currentStatusValue)
                values.setAdapter(adapter)
            }
        }

        val useAdminPassword = SettingsStore.getSetting(activity, "use_admin_password")
        // String.toBoolean() is true only for "true" in any letter case, so any other stored value
        // shows the edit button.
        if (!useAdminPassword.toBoolean()) {
            val editStatusButton = rootView.findViewById<ImageView>(ResourceIds.Id.editStatus)
            editStatusButton.visibility = View.VISIBLE
            editStatusButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    bundle.putInt("user_mode_index_bundle", currentStatusIndex)
                    targetController?.router?.pushController(RouterTransaction.with(StatusEditScreen(bundle)).popChangeHandler(com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler()).pushChangeHandler(com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler()))
                }
            })
        } else {
           rootView.findViewById<ImageView>(ResourceIds.Id.editStatus).visibility = View.INVISIBLE
        }

        return rootView
    }

    private fun ensureLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When permission is missing, the request is made and the tap is dropped; the user has
            // to tap again after granting it.
            if (activity?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionRequestCode)
                return false
            }
        }

        return true
    }

    private inner class StatusValuesAdapter(
        private val statusEntity: StatusEntity,
        private var selectedIndex: Int):
        RecyclerView.Adapter<StatusValuesAdapter.StatusValueHolder>() {

        /**
         * False while a send is in flight; every item is rebound disabled at 30% opacity so no
         * second value can be sent.
         */
        private var enabled = true

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusValueHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_status_value, parent, false)
            return StatusValueHolder(v)
        }

        override fun onBindViewHolder(holder: StatusValueHolder, position: Int) {
            val value = statusEntity.values[position]
            val isSelected = position == selectedIndex

            holder.nameView.text = value
            holder.container.isEnabled = enabled
            holder.container.alpha = if (enabled) 1f else 0.3f
            holder.container.isSelected = isSelected

            // If resources is null, the colour falls back to 0.
            holder.nameView.setTextColor(this@StatusesController.resources?.getColor(if (isSelected) R.color.active_color else R.color.color_gray) ?: 0)
            holder.iconView.setImageResource(if (isSelected) R.drawable.ic_status_active else R.drawable.ic_status_default)
        }

        override fun getItemCount(): Int {
            return if (statusEntity.values != null) statusEntity.values.size else 0
        }

        inner class StatusValueHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val nameView = itemView.findViewById<TextView>(R.id.text)
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            val container = itemView.findViewById<ViewGroup>(R.id.container)

            init {
                container.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val position = adapterPosition
                // Tapping the value already selected sends nothing.
                if (position == selectedIndex) {
                    return
                }

                if (!ensureLocationPermission()) {
                    return
                }

                enabled = false
                this@StatusValuesAdapter.notifyDataSetChanged()

                // The value is sent with the status's nameParameter as its key.
                val pair = Pair<String, String>(statusEntity.nameParameter, statusEntity.values[position])

                var additionalPair : Pair<String, Int>? = null

                // With isSendIndex, a nameParameter of "mode" and position 2, the extra pair is
                // ("mode_index", 2).
                if(statusEntity.isSendIndex) {
                    additionalPair = Pair<String, Int>(statusEntity.nameParameter + "_index", position)
                }

                SendHelper.sendStatus(v.context, additionalPair, pair, object:Runnable{
                    override fun run() {
                        // View.post() moves the update onto the UI thread whichever thread
                        // SendHelper calls back on. If the view is gone nothing is posted, and a
                        // new view builds a fresh adapter from the stored value.
                        this@StatusesController.view?.findViewById<RecyclerView>(ResourceIds.Id.statusValues)
                                ?.post(object:Runnable{
                                    override fun run() {
                                        selectedIndex = position
                                        enabled = true
                                        this@StatusValuesAdapter.notifyDataSetChanged()
                                    }
                                })
                    }
                })

                // These run right after sendStatus() is called, before its callback, so
                // TrackingService and current_status_value already hold the new value while the
                // grid still highlights the old one.
                TrackingService.lastSendPair = pair
                // -1 marks that no index was sent.
                TrackingService.lastStatusIndex = if(additionalPair != null) additionalPair.second else -1

                SettingsStore.setSetting(this@StatusesController.activity, "current_status_value", position.toString())
            }
        }
    }
}
