/*
 * Stand-in for the Garmin device SDK (not served by any registry; a device is not rebuilt here): the type
 * of a command queued for a device.
 */
package com.garmin.fmi;

public interface FmiCommand {
}
