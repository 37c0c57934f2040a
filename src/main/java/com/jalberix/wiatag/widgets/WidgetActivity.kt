/*
 * Runs one action picked by a code in its arguments, with no visible UI of its own, then closes.
 * initAction maps the code to an ActionType and starts it through the base class. When the base
 * class produces a result, it arrives in one of the send overrides. Each of these hands the
 * payload to WidgetSendActions with a listener tagged by an action string and finishes at once.
 * Permission results either rerun the stored action or close.
 */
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

class WidgetActivity : BaseActionActivity() {

    /**
     * IMAGE serves as the "nothing chosen" value: it stays until initAction gets a known code, and
     * while it holds, handlePermissionResult closes instead of retrying.
     */
    private var selectedAction = ActionType.IMAGE


    override fun sendQrCode(qrCode: String) {
        // Finishing right away does not lose the outcome: the listener, not this screen, reports
        // it, and the tag string decides which toast and widget refresh follow.
        WidgetSendActions.sendQrCode(activity!!, qrCode, WidgetSendListener(activity!!, "ACTION_WIDGET_QR"))
        activity?.finish()
    }

    override fun sendPhoto(photo: File) {
        WidgetSendActions.sendPhoto(activity!!, photo, WidgetSendListener(activity!!, "ACTION_WIDGET_PHOTO"))
        activity?.finish()
    }

    override fun sendSos() {
        WidgetSendActions.sendSos(activity!!, WidgetSendListener(activity!!, "ACTION_WIDGET_SOS"))
        activity?.finish()
    }

    override fun sendPosition() {
        WidgetSendActions.sendLocation(activity!!, WidgetSendListener(activity!!, "ACTION_WIDGET_LOCATION"))
        activity?.finish()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // A bare View, so the screen shows nothing of its own.
        return View(activity)
    }

    /**
     * Each log override keeps the base logging and adds a named analytics event.
     */
    override fun logSosFromWidget() {
        super.logSosFromWidget()

        AnalyticsHelper.logCustomEvent("Send sos from widget")
    }

    override fun logQrFromWidget() {
        super.logQrFromWidget()

        AnalyticsHelper.logCustomEvent("Send QR code from widget")
    }

    override fun logPositionFromWidget() {
        super.logPositionFromWidget()

        AnalyticsHelper.logCustomEvent("Send position from widget")
    }

    override fun logPhotoFromWidget() {
        super.logPhotoFromWidget()

        AnalyticsHelper.logCustomEvent("Send photo from widget")
    }

    override fun onImagesSelected(images: List<File>) {

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        activity?.finish()
    }

    override fun initAction(view: View) {
        super.initAction(view)

        // An unknown action code keeps the previously selected action
        selectedAction = when (args.getInt("KEY_CONTROLLER_ACTION")) {
            1 -> ActionType.SOS
            2 -> ActionType.CAMERA
            3 -> ActionType.QR
            4 -> ActionType.POSITION
            else -> selectedAction
        }
        // After clearing, a later initAction reads 0 from the empty arguments and falls to the
        // else branch, so it repeats the stored action rather than reading a new code.
        args.clear()

        startAction(selectedAction)
    }

    override fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The base class is not called: it would go on with the same action a second time.
        // Closing happens if no action is chosen, the result is empty (as with a cancelled
        // request), or the first permission is denied.
        if (selectedAction != ActionType.IMAGE
                && !grantResults.isEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Example: [GRANTED, DENIED] closes, while [GRANTED] alone or [GRANTED, GRANTED]
            // starts the action again.
            if (grantResults.size > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                activity?.finish()
            } else {
                startAction(selectedAction)
            }
        } else {
            activity?.finish()
        }
    }

}
