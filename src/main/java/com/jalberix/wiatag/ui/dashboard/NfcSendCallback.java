/*
 * Replaces the toast output of SendResultCallback with NFC notifications, posting each to the
 * given Handler so they appear on that handler's thread rather than the thread reporting the
 * result.
 */
package com.jalberix.wiatag.ui.dashboard;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wiatag.util.AppUtils;

final class NfcSendCallback extends SendHelper.SendResultCallback {
    final Handler handler;

    NfcSendCallback(Context context, int failureMessageId, int successMessageId, Handler handler) {
        super(context, failureMessageId, successMessageId);
        this.handler = handler;
    }

    @Override
    protected void showMessage(int text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Passes 0 as the second message id when there is only one message.
                AppUtils.showNfcNotification(context, 1, text, 0);
            }
        });
    }

    @Override
    protected void showMessages(int failureId, int successId) {
        handler.post(new NfcMessageRunnable(this, failureId, successId));
    }
}
