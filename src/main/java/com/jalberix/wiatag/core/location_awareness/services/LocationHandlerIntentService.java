/*
 * Receives each fix sent through the services' PendingIntent and stores it if the filter held by
 * TrackingService accepts it. IntentService handles the intents one at a time on a worker thread.
 * The fix is compared against the latest location already saved in LocationDatabase, not the
 * previous raw fix. The filter's thresholds therefore measure change since the last stored point.
 */
package com.jalberix.wiatag.core.location_awareness.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.DeviceUtils;
import com.jalberix.wiatag.core.util.LocationUtils;
import com.jalberix.wiatag.core.util.RestoreRunningServiceReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationHandlerIntentService extends IntentService {
    private Logger logger = LoggerFactory.getLogger(LocationHandlerIntentService.class.getSimpleName());

    public LocationHandlerIntentService() {
        super(LocationHandlerIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This broadcast is sent for every delivered intent, even one without a location.
        sendBroadcast(new Intent(this, RestoreRunningServiceReceiver.class));

        Location location = null;
        final Location currentLocation;
        // location extra of LocationManager or of the fused location provider
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
        } else if (intent.hasExtra("com.google.android.location.LOCATION")) {
            location = (Location) intent.getExtras().get("com.google.android.location.LOCATION");
        }
        logger.info("onHandleIntent " + location);
        currentLocation = location;
        // An intent carrying neither extra leaves the location null, and nothing is stored.
        if (currentLocation != null) {
            final LocationDatabase database = LocationDatabase.getInstance(getApplicationContext());
            database.getLatestLocation(new LocationDatabase.SingleLocationCallback() {
                @Override
                public void onLocation(LocationEntity previousLocation) {
                    try {
                        // With nothing stored yet, the filter sees a null previous fix. An
                        // accepted fix is saved with the current wall-clock time, battery level,
                        // cell tower info, the mock-location result and TrackingService's current
                        // send state and mode. Any exception is printed and the fix is dropped.
                        if(TrackingService.locationFilter.accept(previousLocation != null ? previousLocation.getLocation() : null, currentLocation)) {
                            int mockLocation = LocationUtils.getMockLocation(LocationHandlerIntentService.this, currentLocation);
                            LocationEntity le = new LocationEntity(currentLocation, System.currentTimeMillis(),
                                    DeviceUtils.getBatteryLevel(getApplicationContext()), DeviceUtils.getCellTowerInfo(getApplicationContext()),
                                    TrackingService.lastSendPair, TrackingService.lastStatusIndex, mockLocation, TrackingService.getCurrentServiceMode());
                            database.saveLocation(le);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
