/*
 * Reacts to background error broadcasts by updating the "failed_send_attempt" setting and showing
 * or clearing a notification. A connection error code above 0 marks the failure, and code 1 also
 * shows a notification if that option is enabled. A code of 0 or below clears the flag and the
 * notification. A credentials error shows a notification whose message depends on the code.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gammagps.gammatag.R;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;

public class ServiceErrorsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction().equals("com.jalberix.wiatag.BG_ERROR")) {

            if (intent.hasExtra("bg_connection_error")) {
                if (intent.getIntExtra("bg_connection_error", 0) > 0) {
                    SettingsStore.setSetting(context, "failed_send_attempt", String.valueOf(true));

                    if (intent.getIntExtra("bg_connection_error", 0) == 1) {
                        if (Boolean.valueOf(SettingsStore.getSetting(context,
                                "notification_connection_error"))) {
                            AppUtils.showNotification(99,
                                    context,
                                    context.getString(R.string.failed_to_connect));
                        }
                    }
                } else {
                    SettingsStore.setSetting(context, "failed_send_attempt",
                            String.valueOf(false));

                    AppUtils.cancelNotification(99, context);
                }
            }

            if (intent.hasExtra("bg_credentials_error")) {
                int error = intent.getIntExtra("bg_credentials_error", 0);

                String errorMessage = context.getString(R.string.unknown_error);

                // Code 1 means invalid unique id and 2 incorrect password; any other value keeps
                // the unknown-error text.
                if (error == 1) {
                    errorMessage = context.getString(R.string.invalid_unique_id);
                } else if (error == 2) {
                    errorMessage = context.getString(R.string.incorrect_password);
                }
                if (Boolean.valueOf(SettingsStore.getSetting(context,
                        "notification_invalid_credentials"))) {
                    // Uses id 99, the same as the connection notification, so it replaces it. When
                    // one intent carries both extras, this later one is the notification left
                    // showing.
                    AppUtils.showNotification(99, context, errorMessage);
                }
            }
        }
    }
}
