/*
 * Forwards database location events to another listener on the activity's UI thread, dropping null
 * locations.
 */
package com.jalberix.wiatag.ui.chat

import android.app.Activity
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationListener

class UiLocationListener(
        private val activity: Activity,
        private val uiDbListener: LocationListener
) : LocationListener() {

    override fun onLocation(location: LocationEntity?) {
        // it is captured already non-null, so the wrapped listener never receives null.
        location?.let { activity.runOnUiThread { uiDbListener.onLocation(it) } }
    }

    override fun onLocationUpdated(location: LocationEntity?) {
        location?.let { activity.runOnUiThread { uiDbListener.onLocationUpdated(it) } }
    }
}
