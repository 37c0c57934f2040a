package com.jalberix.wiatag.widgets

import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalberix.wiatag.ui.dashboard.BaseActionActivity
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.widgets.WidgetSendActions.WidgetSendListener
import java.io.File

/**
 * Headless host for widget actions. The view is a blank placeholder, and each send finishes the
 * activity right after dispatch, so the outcome is shown only by the listener's toast.
 */
class WidgetActivity : BaseActionActivity() {

    /**
     * IMAGE means no widget action has been chosen yet. initAction replaces it from the argument
     * code.
     */
    private var selectedAction = ActionType.IMAGE


    override fun onQrCodeReady(qrCode: String) {
        logQrFromWidget()
        WidgetSendActions.sendQrCode(activity!!, qrCode, WidgetSendListener(activity!!, "ACTION_WIDGET_QR"))
        activity?.finish()
    }

    override fun onPhotoReady(bitmap: File) {
        logPhotoFromWidget()
        WidgetSendActions.sendPhoto(activity!!, bitmap, WidgetSendListener(activity!!, "ACTION_WIDGET_PHOTO"))
        activity?.finish()
    }

    override fun notifySosAction() {
        sendSos()
    }

    override fun sendSos() {
        logSosFromWidget()
        WidgetSendActions.sendSos(activity!!, WidgetSendListener(activity!!, "ACTION_WIDGET_SOS"))
        activity?.finish()
    }

    override fun sendLocation() {
        logPositionFromWidget()
        WidgetSendActions.sendLocation(activity!!, WidgetSendListener(activity!!, "ACTION_WIDGET_LOCATION"))
        activity?.finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val dummyView = View(activity)

        return dummyView
    }

    private fun logSosFromWidget() {

        AnalyticsHelper.logCustomEvent("Send sos from widget")
    }

    private fun logQrFromWidget() {

        AnalyticsHelper.logCustomEvent("Send QR code from widget")
    }

    private fun logPositionFromWidget() {

        AnalyticsHelper.logCustomEvent("Send position from widget")
    }

    private fun logPhotoFromWidget() {

        AnalyticsHelper.logCustomEvent("Send photo from widget")
    }

    override fun onPhotosReady(images: List<File>) {

    }

    /**
     * Any activity result ends the flow, after the base class has handled it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        activity?.finish()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // An unknown action code keeps the previously selected action
        selectedAction = when (args.getInt("KEY_CONTROLLER_ACTION")) {
            1 -> ActionType.SOS
            2 -> ActionType.CAMERA
            3 -> ActionType.QR
            4 -> ActionType.POSITION
            else -> selectedAction
        }
        // After clearing, a repeated initAction reads the default 0, keeps the current selection
        // and starts the same action again.
        args.clear()

        performAction(selectedAction)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Closing happens if no action is chosen, the result is empty (as with a cancelled
        // request), or the first permission is denied.
        if (selectedAction != ActionType.IMAGE
                && !grantResults.isEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A second requested permission must also be granted; a denial closes the activity
            // rather than retrying.
            if (grantResults.size > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                activity?.finish()
            } else {
                // Permissions are now granted, so the pending action is retried.
                performAction(selectedAction)
            }
        } else {
            activity?.finish()
        }
    }

}
