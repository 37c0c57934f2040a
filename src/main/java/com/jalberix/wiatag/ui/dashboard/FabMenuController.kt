/*
 * Shows the floating action menu with one entry per quick action enabled in settings, and sends
 * each action's result through SendHelper. A click on an entry goes through startAction of the
 * base controller. A click refused for missing location permission is kept in pendingView and
 * replayed when a permission result reports a grant. fabClickListener closes the menu by disabling
 * every button and popping the router. It also runs after a position or SOS is sent, and, through
 * pendingClick, after any activity result once the controller attaches again.
 */
package com.jalberix.wiatag.ui.dashboard

import android.content.Intent
import android.content.pm.PackageManager
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.io.File

class FabMenuController : BaseActionActivity() {

    /**
     * Disabling the buttons first stops further taps from starting actions while the router pops
     * this controller. Other methods call it with null, since the clicked view is not used.
     */
    private val fabClickListener = View.OnClickListener {

        view?.findViewById<LinearLayout>(ResourceIds.Id.photoButtonContainer)?.apply { isEnabled = false }
        view?.findViewById<LinearLayout>(ResourceIds.Id.positionButtonContainer)?.apply { isEnabled = false }
        view?.findViewById<LinearLayout>(ResourceIds.Id.sosButtonContainer)?.apply { isEnabled = false }
        view?.findViewById<LinearLayout>(ResourceIds.Id.qrButtonContainer)?.apply { isEnabled = false }
        view?.findViewById<FloatingActionButton>(ResourceIds.Id.fabButton)?.apply { isEnabled = false }
        router.handleBack()
    }

    private val actionClickListener = View.OnClickListener {
        // Any view other than photo, SOS or QR, including the position container, maps to
        // POSITION.
        val action = when {
            it?.id == R.id.photoButtonContainer -> ActionType.IMAGE
            it?.id == R.id.sosButtonContainer -> ActionType.SOS
            it?.id == R.id.qrButtonContainer -> ActionType.QR
            else -> ActionType.POSITION
        }
        val allow = startAction(action)
        // Set only when startAction refused because fine location is not granted.
        if(!allow) pendingView = it
    }

    private var pendingView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_fab_menu, container, false)

        view.findViewById<FloatingActionButton>(ResourceIds.Id.fabButton)?.setImageResource(R.drawable.ic_remove)
        view.findViewById<FloatingActionButton>(ResourceIds.Id.fabButton).setOnClickListener(fabClickListener)

        // Kotlin's toBoolean gives true only for "true" in any letter case, so any other stored
        // value hides that entry.
        val sendPhoto = SettingsStore.getSetting(activity, "enable_action_send_photo").toBoolean()
        val sendPosition = SettingsStore.getSetting(activity, "enable_action_send_position").toBoolean()
        val sendSos = SettingsStore.getSetting(activity, "enable_action_send_sos").toBoolean()
        val sendQr = SettingsStore.getSetting(activity, "enable_action_send_qr").toBoolean()

        val photo = view.findViewById<LinearLayout>(ResourceIds.Id.photoButtonContainer)
        AppUtils.setViewsVisible(sendPhoto, photo)
        AppUtils.setViewsVisible(sendPosition, view.findViewById(ResourceIds.Id.positionButtonContainer))
        AppUtils.setViewsVisible(sendSos, view.findViewById(ResourceIds.Id.sosButtonContainer))
        AppUtils.setViewsVisible(sendQr, view.findViewById(ResourceIds.Id.qrButtonContainer))


        photo.setOnClickListener(actionClickListener)
        view.findViewById<LinearLayout>(ResourceIds.Id.positionButtonContainer).setOnClickListener(actionClickListener)
        view.findViewById<LinearLayout>(ResourceIds.Id.sosButtonContainer).setOnClickListener(actionClickListener)
        view.findViewById<LinearLayout>(ResourceIds.Id.qrButtonContainer).setOnClickListener(actionClickListener)

        return view
    }

    override fun sendLocation() {

        SendHelper.sendPosition(activity)
    }

    override fun notifySosAction() {
        SendHelper.sendSos(activity)
        fabClickListener.onClick(null)
    }

    /**
     * The event is logged on every run, including a run that stops to request CALL_PHONE and the
     * retry after the grant.
     */
    override fun sendSos() {
        super.sendSos()
        AnalyticsHelper.logCustomEvent("Send sos from menu")
    }

    override fun sendQrCode(qrCode: String) {
        SendHelper.sendQr(activity, qrCode)
    }

    override fun sendPhoto(file: File) {
        SendHelper.sendPhoto(activity, file)
    }

    override fun sendPhotos(images: List<File>) {

    }


    override fun launchQrScan() {
        super.launchQrScan()
        AnalyticsHelper.logCustomEvent("Send QR code from menu")
    }

    override fun sendPosition() {
        super.sendPosition()
        fabClickListener.onClick(null)
        AnalyticsHelper.logCustomEvent("Send position from menu")
    }

    override fun pickPhoto() {
        super.pickPhoto()
        AnalyticsHelper.logCustomEvent("Send photo from menu")
    }

    private var pendingClick = false

    /**
     * The menu is not closed here; the flag makes onAttach close it, whatever request or result
     * code came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        pendingClick = true
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        if (pendingClick) {
            fabClickListener.onClick(null)
            pendingClick = false
        }
    }

    /**
     * Replays the stored click on the first grant of any request code, then clears it; without a
     * grant pendingView stays set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(pendingView!=null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            actionClickListener.onClick(pendingView)
            pendingView = null
        }
    }
}
