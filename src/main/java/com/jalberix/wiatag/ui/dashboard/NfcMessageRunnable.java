/*
 * Shows an NFC notification with two message ids when run, reading the context from its owning
 * NfcSendCallback at that moment; NfcSendCallback posts it to a Handler.
 */
package com.jalberix.wiatag.ui.dashboard;

import com.jalberix.wiatag.util.AppUtils;

class NfcMessageRunnable implements Runnable {
    final NfcSendCallback owner;
    final int messageId;
    final int secondaryMessageId;

    NfcMessageRunnable(NfcSendCallback owner, int messageId, int secondaryMessageId) {
        this.owner = owner;
        this.messageId = messageId;
        this.secondaryMessageId = secondaryMessageId;
    }

    @Override
    public void run() {
        AppUtils.showNfcNotification(owner.context, 1, messageId, secondaryMessageId);
    }
}
