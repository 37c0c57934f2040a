/*
 * Location source choices, each carrying the integer code stored in settings.
 */
package com.jalberix.wiatag.util.prefs;

public enum LocationSource {
    GOOGLE_FUSED(0),
    GPS(1),
    WIFI_AND_NETWORKS(2),
    GPS_WIFI_AND_NETWORKS(3);

    public final int  code;

    LocationSource(int code) {
        this.code = code;
    }
}
