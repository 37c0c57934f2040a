/*
 * Base for row callbacks: onLocation must be implemented, while onLocationUpdated does nothing
 * unless overridden.
 */
package com.jalberix.wiatag.core.storage;

import com.jalberix.wiatag.core.model.LocationEntity;

public abstract class LocationListener {
    public abstract void onLocation(LocationEntity entity);

    public void onLocationUpdated(LocationEntity entity) {
    }
}
