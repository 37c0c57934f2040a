/*
 * Asks each enabled provider in PROVIDERS for one update on the main looper and arms a 30-second
 * timeout, or answers at once from the last known fixes when no request was made. The listener and
 * the timeout both lead into finish. Because finish clears the callback, only the first of them
 * reaches it and later ones are ignored. finish also removes the pending timeout and the provider
 * requests, so start must have set locationManager before finish can run.
 */
package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets one current fix from the GPS and network providers. The callback runs once: on the main
 * thread with the first fix, or after TIMEOUT_MS with the newest last known fix (null if none);
 * at once with the last known fix when no provider is on.
 */
public class CurrentLocationDetector {
    /**
     * Wait for a live fix before falling back to the newest last known fix.
     */
    private static final long TIMEOUT_MS = 30000L;
    /**
     * The order matters in findLastKnownLocation: on equal fix times the earlier entry, GPS, is
     * kept.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Logger logger = LoggerFactory.getLogger(CurrentLocationDetector.class.getSimpleName());
    private Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationCallback callback;

    public interface LocationCallback {
        void onCurrentLocation(Location location);
    }

    /**
     * One listener serves both providers. If GPS and network both report, the second call finds
     * the callback cleared and returns.
     */
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(findLastKnownLocation());
        }
    };

    public void start(Context context, LocationCallback callback) {
        this.callback = callback;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean requested = false;
        for (String provider : PROVIDERS) {
            // The exception is caught per provider, so a denied provider does not stop the loop.
            // If both throw, requested stays false and the last-known path runs.
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                    requested = true;
                }
            } catch (SecurityException e) {
                logger.error("ACCESS_FINE_LOCATION isn't granted", e);
            }
        }
        if (requested) {
            handler.postDelayed(timeout, TIMEOUT_MS);
        } else {
            finish(findLastKnownLocation());
        }
    }

    private Location findLastKnownLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // A strict comparison: a network fix at time 1000 replaces a GPS fix at 900, but
                // not one at 1000.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                logger.error("ACCESS_FINE_LOCATION isn't granted", e);
            }
        }
        return best;
    }

    /**
     * synchronized so the listener and the timeout cannot both take the callback, even if they run
     * on different threads.
     */
    private synchronized void finish(Location location) {
        if (callback == null) {
            return;
        }
        LocationCallback done = callback;
        // Cleared before the callback runs, so any later finish call returns at the null check.
        callback = null;
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(listener);
        logger.info("current location " + location);
        done.onCurrentLocation(location);
    }
}
