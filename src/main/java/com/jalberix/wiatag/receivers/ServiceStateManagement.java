/*
 * Starts or stops the app's background service on two custom broadcast actions, both through the
 * application object, which must implement ServiceLauncher or the cast fails; other actions do
 * nothing.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.ServiceLauncher;

public class ServiceStateManagement extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getAction().equals("com.gammagps.gammatag.START_SERVICE")) {
            // Which service class to start comes from the application object, not from this
            // receiver.
            Intent serviceIntent = new Intent(context, ((ServiceLauncher) context.getApplicationContext()).getServiceClass());
            context.startService(serviceIntent);

        } else if (intent.getAction().equals("com.gammagps.gammatag.STOP_SERVICE")) {
            ((ServiceLauncher) context.getApplicationContext()).stop(context);
        }
    }
}
