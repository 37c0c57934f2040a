/*
 * Callbacks a client fires for connection changes, received packets and failures.
 */
package com.jalberix.wiatag.core.lbs;

public interface ClientListener {
    void onConnected();
    void onDisconnected();
    void onPacketReceived(Packet packet);
    void onConnectFailed();
    void onSendFailed();
}
