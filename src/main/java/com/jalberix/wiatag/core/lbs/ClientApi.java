/*
 * Client contract: connect, with an optional timeout and listeners for connection and command
 * events, then disconnect and send built packets.
 */
package com.jalberix.wiatag.core.lbs;

public interface ClientApi {
    void connect(String host, int port, ClientListener listener, CommandListener commandListener);
    void connect(String host, int port, int timeOutMillis, ClientListener listener, CommandListener commandListener);
    void disconnect();
    void sendPacket(Packet packet);
}
