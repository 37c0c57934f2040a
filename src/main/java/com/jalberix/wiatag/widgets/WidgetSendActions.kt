/*
 * Sends SOS, location, photo and QR reports to the server through ServerReporter. Each call builds
 * a fresh connection config and parameters from the context. Callers pass a WidgetSendListener
 * tagged with an action string. When ServerReporter reports completion or an error, the listener
 * maps that tag to a toast with the matching message and icon. For SOS and location, it also
 * refreshes those widgets.
 */
package com.jalberix.wiatag.widgets

import android.content.Context
import com.gammagps.gammatag.R
import com.jalberix.wiatag.core.connection.ReportCallback
import com.jalberix.wiatag.core.connection.ServerReporter
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.widgets.WidgetHelper.showToast
import java.io.File

class WidgetSendActions {

    companion object WidgetSender {

        fun sendSos(context: Context, listener: ReportCallback) {
            // SOS goes out as the current location through sendCurrentLocation, not through a
            // separate SOS call.
            ServerReporter.sendCurrentLocation(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), listener)
        }

        fun sendLocation(context: Context, listener: ReportCallback) {
            ServerReporter.sendLocationText(true, context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), listener)
        }

        fun sendPhoto(context: Context, photo: File, listener: ReportCallback) {
            ServerReporter.sendPhoto(true, context, photo, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), listener)
        }

        fun sendQrCode(context: Context, qrData: String, listener: ReportCallback) {
            // Of the four sends, only the QR one logs an analytics event itself.
            AnalyticsHelper.logCustomEvent("Send QR")

            ServerReporter.sendQrCode(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), qrData, listener)
        }
    }

    /**
     * Turns a ServerReporter outcome into user feedback for one action; in each override, the base
     * callback runs first.
     */
    class WidgetSendListener(private var context: Context, private val action: String) : ReportCallback() {

        override fun onComplete() {
            super.onComplete()

            reportResult(action, true)
        }

        override fun onError(code: Byte) {
            super.onError(code)

            reportResult(action, false)
        }

        /**
         * The tag must match one of the four strings exactly, and any other value shows nothing.
         * Example: "ACTION_WIDGET_SOS" with success false refreshes the SOS widgets and shows the
         * failed-SOS toast.
         */
        private fun reportResult(actionName: String, success: Boolean) {
            when (actionName) {
                "ACTION_WIDGET_SOS" -> {
                    // SOS and location widgets are refreshed on both success and failure, before
                    // the toast; QR and photo get no widget refresh here.
                    SosWidget.updateAll(context, true)

                    if (success) {
                        showToast(context, R.string.sos_sent, R.drawable.ic_widget_sos_34dp)
                    } else {
                        showToast(context, R.string.failed_to_send_sos, R.drawable.ic_widget_sos_34dp)
                    }
                }

                "ACTION_WIDGET_QR" -> {
                    if (success) {
                        showToast(context, R.string.qr_sent, R.drawable.ic_widget_qr_34dp)
                    } else {
                        showToast(context, R.string.failed_to_send_qr, R.drawable.ic_widget_qr_34dp)
                    }
                }

                "ACTION_WIDGET_LOCATION" -> {
                    LocationWidget.updateAll(context, true)

                    if (success) {
                        showToast(context, R.string.position_sent, R.drawable.ic_widget_location_34dp)
                    } else {
                        showToast(context, R.string.failed_to_send_position, R.drawable.ic_widget_location_34dp)
                    }
                }

                "ACTION_WIDGET_PHOTO" -> {
                    if (success) {
                        showToast(context, R.string.photo_sent, R.drawable.ic_widget_photo_34dp)
                    } else {
                        showToast(context, R.string.failed_to_send_photo, R.drawable.ic_widget_photo_34dp)
                    }
                }
            }
        }

    }
}
