package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Flags stored with fixes and location-service status rows.
 */
public class LocationUtils {

    /**
     * Stored as a fix's mock-location value: 1 when the fix comes from a mock provider, else 0.
     */
    public static int getMockLocation(Context context, Location location) {
        return location.isFromMockProvider() ? 1 : 0;
    }

    /**
     * Stored as the location-service status "ls": bit 1 GPS provider on, bit 2 network provider
     * on, so 0 means no location source.
     */
    public static int getProviderFlags(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int flags = 0;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            flags |= 1;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            flags |= 2;
        }
        return flags;
    }
}
