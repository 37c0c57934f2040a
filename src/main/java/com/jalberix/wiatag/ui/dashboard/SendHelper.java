/*
 * Sends dashboard reports to the server: each helper builds the connection config and parameters
 * from the context and hands them to a ServerReporter call together with a SendResultCallback.
 * That callback turns the outcome into a user message, choosing a specific text for known error
 * codes and adding a black-box notice when getEntity() returns a value; subclasses override
 * showMessage and showMessages to change how messages appear.
 */
package com.jalberix.wiatag.ui.dashboard;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.core.connection.ReportCallback;
import com.jalberix.wiatag.core.connection.ServerReporter;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.AnalyticsHelper;
import com.jalberix.wiatag.util.UiMessages;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SendHelper {

    public static void sendStatus(Context context, Pair<String, Integer> statusObject, Pair<String, String> statusText, Runnable onFinished) {
        AnalyticsHelper.logCustomEvent("Change status from main screen");
        // onFinished runs after super has shown the result message, on both error and completion,
        // so it must not be null.
        ServerReporter.sendTextParameters(context, statusObject, statusText, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), new SendResultCallback(context, R.string.failed_to_send_status, R.string.status_sent) {
            @Override
            protected void onError(byte errorCode) {
                super.onError(errorCode);
                onFinished.run();
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                onFinished.run();
            }
        });
    }

    public static void sendPosition(Context context) {
        // No analytics event is logged for position, SOS or photo sends, unlike status, QR and
        // NFC.
        ServerReporter.sendLocationText(true, context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), new SendResultCallback(context, R.string.failed_to_send_position, R.string.position_sent));
    }

    public static void sendQr(Context context, String text) {
        AnalyticsHelper.logCustomEvent("Send QR");
        ServerReporter.sendQrCode(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), text, new SendResultCallback(context, R.string.failed_to_send_qr, R.string.qr_sent));
    }

    public static void sendNfc(Context context, Handler handler, String contents) {
        AnalyticsHelper.logCustomEvent("Send NFC");
        // NfcSendCallback routes the result messages through the handler instead of toasts.
        ServerReporter.sendNfcTag(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), contents,
                new NfcSendCallback(context, R.string.failed_to_send_nfc, R.string.nfc_sent, handler));
    }

    public static void sendSos(Context context) {
        ServerReporter.sendCurrentLocation(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), new SendResultCallback(context, R.string.failed_to_send_sos, R.string.sos_sent));
    }

    public static void sendPhoto(Context context, File file) {
        ServerReporter.sendPhoto(true, context, file, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), new SendResultCallback(context, R.string.failed_to_send_photo, R.string.photo_sent));
    }

    public static void sendBlackBox(Context context, Runnable onFinished) {
        // As in sendStatus, onFinished runs after the message on either outcome and must not be
        // null.
        ServerReporter.startLocationSender(context, AppUtils.buildConnectionConfig(context), AppUtils.buildConnectionParameters(context), new SendResultCallback(context, R.string.failed_to_send_black_box_messages, R.string.black_box_messages_sent) {
            @Override
            protected void onError(byte errorCode) {
                super.onError(errorCode);
                onFinished.run();
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                onFinished.run();
            }
        });
    }

    /**
     * Base callback for every helper above; the failure and success ids are string resources shown
     * on error and completion.
     */
    public static class SendResultCallback extends ReportCallback {

        protected Context context;

        private int failureMessageId;
        private int successMessageId;

        /**
         * Keys are cast to byte so that autoboxed Byte error codes find them, since a Byte never
         * equals an Integer key. Codes without an entry, such as 4, have no specific text.
         */
        private static Map<Byte, Integer> errorMessages = new HashMap<Byte, Integer>() {{
            put((byte) 5, R.string.invalid_unique_id);
            put((byte) 6, R.string.incorrect_password);
            put((byte) 1, R.string.no_network_connection);
            put((byte) 2, R.string.data_sending_in_roaming_disabled);
            put((byte) 3, R.string.failed_to_connect);
            put((byte) 7, R.string.unable_get_current_location);

        }};

        SendResultCallback(Context context, int failureMessageId, int successMessageId) {
            this.failureMessageId = failureMessageId;
            this.successMessageId = successMessageId;
            this.context = context;
        }

        @Override
        protected void onComplete() {
            super.onComplete();
            showMessage(successMessageId);
        }

        @Override
        protected void onError(byte errorCode) {
            super.onError(errorCode);

            int mainErrorId = failureMessageId;

            // Example: code 3 shows failed_to_connect; code 4 keeps failureMessageId, e.g.
            // failed_to_send_qr for sendQr.
            if (errorMessages.get(errorCode) != null) {
                mainErrorId = errorMessages.get(errorCode);
            }
            // With a non-null getEntity() the error text is followed by message_put_in_black_box.
            if (getEntity() != null) {
                showMessages(mainErrorId, R.string.message_put_in_black_box);
            } else {
                showMessage(mainErrorId);
            }

        }

        protected void showMessage(int text) {
            UiMessages.showToastResource(context, text);
        }

        /**
         * Shows the two messages in order, as separate toasts.
         */
        protected void showMessages(int failureId, int successId) {
            showMessage(failureId);
            showMessage(successId);
        }

        public static int getErrorMessageId(byte errorCode) {
            // Unlike onError, unknown codes give R.string.empty rather than a failure text.
            return errorMessages.containsKey(errorCode) ? errorMessages.get(errorCode) : R.string.empty;
        }
    }
}
