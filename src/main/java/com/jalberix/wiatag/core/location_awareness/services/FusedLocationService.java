/*
 * Location service backed by the fused provider of Google Play services. onCreate connects a
 * GoogleApiClient, and onConnected then requests high-accuracy updates delivered to the inherited
 * pendingIntent. Fixes therefore go to LocationHandlerIntentService rather than to a callback
 * here. onDestroy removes the request and disconnects.
 */
package com.jalberix.wiatag.core.location_awareness.services;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.location_awareness.LocationService;
import com.jalberix.wiatag.core.storage.LocationDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusedLocationService extends LocationService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Logger logger = LoggerFactory.getLogger(FusedLocationService.class.getSimpleName());

    private GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        logger.info("onCreate");

        // Missing Play services only raises a toast; setup continues regardless.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            Toast.makeText(this, "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
        }

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        if (apiClient != null) {
            apiClient.connect();
        } else {
            Toast.makeText(this, "LocationServices.API is missing", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        logger.info("onConnected");

        // 1000 ms for both interval and fastest interval asks for about one fix per second.
        // Thinning happens later, in the filter applied by the handler service.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
            logger.error("ACCESS_FINE_LOCATION isn't granted", e);
            boolean pending = connectionInfo != null && connectionInfo.getPending();
            LocationDatabase.getInstance(this).insertStatusEvent(0, null, null, pending, TrackingService.getCurrentServiceMode());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logger.info("onConnectionFailed");
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");

        // Updates can only be removed through a connected client, so this step is skipped while
        // the client is still connecting.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
        // A client still connecting is disconnected too, so no late onConnected requests updates.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }
}
