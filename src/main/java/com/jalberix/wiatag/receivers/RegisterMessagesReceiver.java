/*
 * Builds a message from the intent extras (a JSON-array parameter string, a time and a Location)
 * and saves it to the location database. At the moment of receipt, the record also gets the
 * battery level, cell-tower info, current status and service mode.
 */
package com.jalberix.wiatag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.util.DeviceUtils;
import com.jalberix.wiatag.util.prefs.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Broadcast receiver that stores messages passed in the intent extras in the local database.
 */
public class RegisterMessagesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final String messageParameters = intent.getExtras().getString("message_params_key");
        final long   messageTime       = intent.getExtras().getLong("message_time_key");
        final Location messagePosition = intent.getExtras().getParcelable("message_position_key");

        Log.d(RegisterMessagesReceiver.class.getName(), "Registering message with location=" + messagePosition + " and parameters=" + messageParameters);

        // A message is stored only if it has a non-empty parameter string or a position. The
        // string "[]" counts as non-empty, so it is saved even with no position and no parameters
        // added.
        if ((messageParameters != null && !messageParameters.isEmpty()) || messagePosition != null) {

            // A time of zero or less, which is also what a missing extra gives, is replaced by the
            // current time.
            LocationEntity locationEntity = new LocationEntity(messagePosition,
                    messageTime <= 0 ? System.currentTimeMillis() : messageTime,
                    DeviceUtils.getBatteryLevel(context),
                    DeviceUtils.getCellTowerInfo(context),
                    SettingsStore.getCurrentStatusPair(context),
                    SettingsStore.getCurrentStatusValue(context),
                    -1,
                    TrackingService.getCurrentServiceMode());

            if (messageParameters != null && !messageParameters.isEmpty()) {
                try {
                    // Text that is not a JSON array throws here; the error is printed and the
                    // entity is still saved, just without parameters.
                    JSONArray jsonArray = new JSONArray(messageParameters);

                    if (jsonArray.length() > 0) {
                        // add message parameters
                        locationEntity.addParameters(jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // save message to DB
            LocationDatabase.getInstance(context).saveLocation(locationEntity);

            Log.d(RegisterMessagesReceiver.class.getName(), "Message successfully registered " + locationEntity);
        }
    }
}
