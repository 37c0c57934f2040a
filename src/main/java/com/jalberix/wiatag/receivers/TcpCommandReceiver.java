/*
 * Forwards an incoming broadcast to RemoteControlService when remote control or chat is enabled,
 * then restarts TcpReceiver's scheduling chain. The received intent itself is reused: connection
 * extras are added, its component is set, and it is started as the service intent.
 */
package com.jalberix.wiatag.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.remote_control.RemoteControlService;
import com.jalberix.wiatag.core.util.BaseReceiver;
import com.jalberix.wiatag.util.AppUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;

public class TcpCommandReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Boolean.valueOf yields true only for the string "true", ignoring case; a missing setting
        // (null) counts as disabled.
        if (Boolean.valueOf(SettingsStore.getSetting(context, "enable_remote_control")) ||
                Boolean.valueOf(SettingsStore.getSetting(context, "KEY_CHAT_IS_ENABLED"))) {
            intent.putExtra("key_auth_data", AppUtils.buildConnectionConfig(context));
            intent.putExtra("key_positional_data", AppUtils.buildConnectionParameters(context));

            ComponentName serviceName = new ComponentName(context.getPackageName(), RemoteControlService.class.getName());
            intent.putExtra("key_auth_data", AppUtils.buildConnectionConfig(context));
            intent.putExtra("key_positional_data", AppUtils.buildConnectionParameters(context));
            startServiceCompat(context, intent.setComponent(serviceName));

            // A timeout of -3 makes TcpReceiver wait 30000 ms now and again in the next round
            // before doubling.
            Intent scheduleIntent = new Intent("com.jalberix.wiatag.ACTION_SCHEDULE_NEXT_CHECK");
            scheduleIntent.putExtra("schedule_timeout_extra", -3L);
            context.sendBroadcast(scheduleIntent);
        }
    }
}
