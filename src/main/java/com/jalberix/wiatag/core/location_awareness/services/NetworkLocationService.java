/*
 * Location service that registers the platform network provider with the inherited pendingIntent,
 * forwarding each fix to LocationHandlerIntentService. It removes the registration on destroy.
 */
package com.jalberix.wiatag.core.location_awareness.services;

import android.content.Context;
import android.location.LocationManager;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.location_awareness.LocationService;
import com.jalberix.wiatag.core.storage.LocationDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkLocationService extends LocationService {

    private Logger logger = LoggerFactory.getLogger(NetworkLocationService.class.getSimpleName());

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("onCreate");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing permission is logged and recorded as a status event. Any other exception, such
        // as an unavailable provider, is only printed, and the service keeps running without
        // updates.
        try {
            // Zero minimum time and zero minimum distance request every network fix; the handler's
            // filter does the thinning.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0L, 0.0f, pendingIntent);
        } catch (SecurityException e) {
            logger.error("ACCESS_FINE_LOCATION isn't granted", e);
            boolean pending = connectionInfo != null && connectionInfo.getPending();
            LocationDatabase.getInstance(this).insertStatusEvent(0, null, null, pending, TrackingService.getCurrentServiceMode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");

        locationManager.removeUpdates(pendingIntent);
        super.onDestroy();
    }
}
