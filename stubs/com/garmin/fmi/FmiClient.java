/*
 * Stand-in for the Garmin device SDK (not served by any registry; a device is not rebuilt here): a client
 * for one FMI channel that queues commands and, on send, hands them to the channel. No device is attached,
 * so a send moves the queue to the list of what was sent, which stands for the device.
 */
package com.garmin.fmi;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FmiClient {
    private static final Map<String, FmiClient> CLIENTS = new HashMap<>();

    private final List<FmiCommand> queue = new ArrayList<>();
    private final List<FmiCommand> sent = new ArrayList<>();

    public static synchronized FmiClient open(Context context, String channel) {
        FmiClient client = CLIENTS.get(channel);
        if (client == null) {
            client = new FmiClient();
            CLIENTS.put(channel, client);
        }
        return client;
    }

    public synchronized void queue(FmiCommand command) {
        queue.add(command);
    }

    /** Sends the queued commands under the sender's name; timeout, callback and attempts have no device to act on. */
    public synchronized void send(String senderName, int timeoutMillis, Object callback, int attempts) {
        sent.addAll(queue);
        queue.clear();
    }

    /** The commands sent on this channel so far, oldest first. */
    public synchronized List<FmiCommand> getSent() {
        return new ArrayList<>(sent);
    }
}
