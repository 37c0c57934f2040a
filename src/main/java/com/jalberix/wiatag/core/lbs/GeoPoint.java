package com.jalberix.wiatag.core.lbs;

import java.nio.ByteBuffer;

public class GeoPoint {
    private double latitude, longitude, altitude;
    private short speed, course;
    private byte satellites;

    public GeoPoint(double latitude, double longitude, double altitude, short speed, short course, byte satellites) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.course = course;
        this.satellites = satellites;
    }

    public byte[] toBytes() {
        //29
        ByteBuffer buffer = ByteBuffer.allocate(29);
        buffer.putDouble(latitude)
                .putDouble(longitude)
                .putDouble(altitude)
                .putShort(speed)
                .putShort(course)
                .put(satellites);
        return buffer.array();
    }
}
