/*
 * Forwards every received broadcast, with its action and extras, to GarminService by making the
 * service the intent's explicit component and starting it through BaseReceiver.
 */
package com.jalberix.wiatag.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.util.BaseReceiver;

public class GarminBroadcastReceiver extends BaseReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), GarminService.class.getName()));
        startService(context, intent);
    }
}
