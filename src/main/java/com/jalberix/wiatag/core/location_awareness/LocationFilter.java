/*
 * Decides whether a new location fix is worth keeping, given a previously kept fix. A Builder
 * collects the thresholds and build() copies them into the filter, which has no setters. accept()
 * first checks accuracy and then, in strict mode, requires at least one kind of change since the
 * earlier fix. It keeps no state between calls, so the caller chooses which earlier fix to compare
 * against.
 */
package com.jalberix.wiatag.core.location_awareness;

import android.location.Location;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFilter {

    private Logger logger = LoggerFactory.getLogger(LocationFilter.class.getSimpleName());

    private long minTimeInterval;
    private float minDistance;
    private float minBearingChange;
    private float minSpeedChange;
    private float maxAccuracy;
    private boolean strict;

    private LocationFilter(Builder builder) {
        minTimeInterval = builder.minTimeInterval;
        minDistance = builder.minDistance;
        minBearingChange = builder.minBearingChange;
        minSpeedChange = builder.minSpeedChange;
        maxAccuracy = builder.maxAccuracy;
        strict = builder.strict;
    }

    /**
     * Units follow android.location.Location: accuracy and distance in meters, time in
     * milliseconds, speed in m/s, bearing in degrees. Example: strict, minDistance 50,
     * minTimeInterval 60000, and a fix 30 m and 10 s after the previous one, with equal speed and
     * course. It is accepted only if minBearingChange or minSpeedChange is met.
     */
    public boolean accept(Location prevLocation, Location currLocation) {
        logger.info("filter: currLocation.getAccuracy() <= maxAccuracy "+currLocation.getAccuracy() + " <= "+maxAccuracy);
        if (prevLocation != null) {
            logger.info("filter: currLocation.getTime() - prevLocation.getTime() >= minTimeInterval " +
                    (currLocation.getTime() - prevLocation.getTime()) + " >= " + minTimeInterval);
            logger.info("filter: currLocation.distanceTo(prevLocation) >= minDistance "+
                    currLocation.distanceTo(prevLocation)+ " >= "+minDistance);
            logger.info("filter: currLocation.getSpeed() - prevLocation.getSpeed() >= minSpeedChange " +
                    (currLocation.getSpeed() - prevLocation.getSpeed()) + " >= " + minSpeedChange);
        }
        // Any fix whose accuracy exceeds maxAccuracy is rejected, whatever the mode.
        if (currLocation.getAccuracy() <= maxAccuracy) {
            // The strict branch accepts as soon as one test holds. A minSpeedChange of 0 makes the
            // speed test always true, so every accurate fix passes.
            if (!strict)
                return true;
            else if (prevLocation == null ||
                    (currLocation.getTime() - prevLocation.getTime()) >= minTimeInterval ||
                    currLocation.distanceTo(prevLocation) >= minDistance ||
                    (currLocation.getSpeed() > 2 && prevLocation.getSpeed() > 2 &&
                            bearingDifference((int)currLocation.getBearing(), (int)prevLocation.getBearing()) >= minBearingChange) ||
                    (Math.abs(currLocation.getSpeed() - prevLocation.getSpeed()) >= minSpeedChange))
                return true;
        }
        logger.info("message filtered: " + currLocation + " with time " + currLocation.getTime());
        return false;
    }

    /**
     * Bearings are truncated to int by the caller. For inputs in 0..359 the result is the smaller
     * angle, 0..180. Example: 350 and 10 give (340 + 360) % 360 = 340, which is over 180, so the
     * result is 20.
     */
    private int bearingDifference(int bearing, int otherBearing) {
        int diff = (bearing - otherBearing + 360) % 360;
        return diff > 180 ? 360 - diff : diff;
    }

    /**
     * All thresholds default to zero and strict to false. If maxAccuracy is left unset, only fixes
     * whose accuracy is 0 pass.
     */
    public static class Builder {
        private long minTimeInterval;
        private float minDistance;
        private float minBearingChange;
        private float minSpeedChange;
        private float maxAccuracy;
        private boolean strict;

        public Builder setMinTimeInterval(long minTimeInterval) {
            this.minTimeInterval = minTimeInterval;
            return this;
        }

        public Builder setMinDistance(float minDistance) {
            this.minDistance = minDistance;
            return this;
        }

        public Builder setMinBearingChange(float minBearingChange) {
            this.minBearingChange = minBearingChange;
            return this;
        }

        public Builder setMinSpeedChange(float minSpeedChange) {
            this.minSpeedChange = minSpeedChange;
            return this;
        }

        public Builder setMaxAccuracy(float maxAccuracy) {
            this.maxAccuracy = maxAccuracy;
            return this;
        }

        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        public LocationFilter build() {
            return new LocationFilter(this);
        }
    }
}
