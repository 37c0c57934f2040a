/*
 * Records a status event in the location database each time a broadcast arrives. The event carries
 * the current location-provider flags, the "send_location_service_status" setting and the current
 * service mode.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.LocationUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;

public class ProviderChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int providerCode = LocationUtils.getProviderFlags(context);

        // parseBoolean gives false when the setting is missing.
        boolean backgroundMode = Boolean.parseBoolean(SettingsStore.getSetting(context, "send_location_service_status"));

        LocationDatabase.getInstance(context).insertStatusEvent(providerCode, null, null, backgroundMode, TrackingService.getCurrentServiceMode());
    }
}
