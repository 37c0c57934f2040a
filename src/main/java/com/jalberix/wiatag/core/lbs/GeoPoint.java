/*
 * Holds one position fix and serializes it to a fixed-size big-endian record.
 */
package com.jalberix.wiatag.core.lbs;

import java.nio.ByteBuffer;

public class GeoPoint {
    private double longitude, latitude, altitude;
    private short speed, course;
    private byte satellites;

    public GeoPoint(double longitude, double latitude, double altitude, short speed, short course, byte satellites) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.course = course;
        this.satellites = satellites;
    }

    public byte[] toBytes() {
        //29
        ByteBuffer buffer = ByteBuffer.allocate(29);
        buffer.putDouble(longitude)
                .putDouble(latitude)
                .putDouble(altitude)
                .putShort(speed)
                .putShort(course)
                .put(satellites);
        return buffer.array();
    }
}
