/*
 * Callback that receives each text command the server pushes.
 */
package com.jalberix.wiatag.core.lbs;

public interface CommandListener {
    void onCommand(String text);
}
