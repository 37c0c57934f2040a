/*
 * Uploads stored location records to the server in batches over a packet connection, and reports
 * outcomes through a ReportCallback and app broadcasts. The constructor checks the network and
 * roaming rules and connects at once. onConnected sends credentials, and an accepted
 * authentication reply starts sendPending. Each batch acknowledgement marks records and loops back
 * into sendPending until the unsent query comes back empty. enterWaitingMode then either keeps the
 * connection open with waitingMode set, so an owner can call sendPending again later, or
 * disconnects and completes. pendingLocations holds the batch last queried, so the acknowledgement
 * flags the same records.
 */
package com.jalberix.wiatag.core.connection;

import android.content.Context;
import android.content.Intent;

import com.jalberix.wiatag.core.lbs.ClientApi;
import com.jalberix.wiatag.core.lbs.ClientListener;
import com.jalberix.wiatag.core.lbs.CommandListener;
import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.core.lbs.PacketClient;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlackBoxUploader implements ClientListener {
    private final boolean keepWaiting;
    /**
     * Set only when the queue runs empty with keepWaiting on, and cleared by sendPending; it is
     * package-visible so the owning service can check it before asking for another pass.
     */
    boolean waitingMode = false;
    private final ConnectionSettings settings;
    private final SendOptions sendOptions;
    private Logger log = LoggerFactory.getLogger(BlackBoxUploader.class.getSimpleName());
    private final Context context;
    private List<LocationEntity> pendingLocations;
    private final ReportCallback listener;
    boolean notifyErrors;
    /**
     * Stays null when the constructor gives up because there is no network or roaming is not
     * allowed; of the methods here, only forceDisconnect checks for null.
     */
    private final ClientApi connection;
    public BlackBoxUploader(Context context, ConnectionSettings settings, SendOptions sendOptions, boolean keepWaiting, boolean notifyErrors, ReportCallback listener) {
        this.settings = settings;
        this.sendOptions = sendOptions;
        this.notifyErrors = notifyErrors;
        this.context = context;
        this.listener = listener;
        this.keepWaiting = keepWaiting;
        // Exactly one of three paths runs, and each assigns the final connection field: no network
        // reports code 1, roaming without permission reports code 2, and otherwise a connection is
        // opened.
        if (DeviceUtils.isNetworkConnected(context)) {
            if (DeviceUtils.isRoaming(context) && !settings.roamingAllowed) {
                listener.onError((byte) 2);
                log.info("Black box unloader - data sending in roaming disabled");
                connection = null;
            } else {
                log.info("Black box unloader - start connecting to server");
                connection = new PacketClient();
                // Text commands pushed by the server are not handled here; they are forwarded
                // unchanged as an app broadcast.
                connection.connect(settings.host, settings.port, this, new CommandListener() {
                    @Override
                    public void onCommand(String text) {
                        Intent intent = new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                        intent.putExtra("server_tcp_command_extra", text);
                        BlackBoxUploader.this.context.sendBroadcast(intent);
                    }
                });
            }
        } else {
            listener.onError((byte) 1);
            log.info("Black box unloader - no network connection");
            connection = null;
        }
    }

    void forceDisconnect() {
        if (connection != null) {
            log.info("Black box unloader - force disconnecting");
            connection.disconnect();
        }
    }

    @Override
    public void onConnected() {
        log.info("Black box unloader - connected to server");
        if (notifyErrors) {
            Intent intent = new Intent("com.jalberix.wiatag.BG_ERROR");
            // Value 0 in bg_connection_error tells listeners that the connection succeeded, as
            // opposed to the 1 sent by onConnectFailed.
            intent.putExtra("bg_connection_error", 0);
            context.sendBroadcast(intent);
        }
        // Authentication must go first, because onPacketReceived only starts sending data after a
        // reply of type 1 or 7 with result 0.
        Packet packet = new Packet.AuthPacketBuilder().setCredentials(settings.uniqueId, settings.password).build();
        connection.sendPacket(packet);
    }

    @Override
    public void onPacketReceived(Packet packet) {
        int errCode = 0;
        // Types 1 and 7 are the authentication replies handled here. Type 7 also carries a
        // sequence that is compared with the stored crc setting, and a mismatch only raises a
        // broadcast without stopping the upload.
        if (packet.getType() == 1 || packet.getType() == 7) {
            if (packet.getResult() == 0) {
                if (packet.getType() == 7) {
                    if (packet.getSequence() != settings.crc) {
                        Intent stateIntent = new Intent("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT");
                        context.sendBroadcast(stateIntent);

                    }
                }
                sendPending();
            } else {
                // Any non-zero authentication result ends the session. The result code picks the
                // callback error (5 for no such unit, 6 for a wrong password, 4 for anything else)
                // and the errCode broadcast alongside it (1, 2 or 0).
                connection.disconnect();
                if (packet.getResultCode() == Packet.PacketResult.ErrorNoSuchUnit) {
                    listener.onError((byte) 5);
                    log.info("Black box unloader - invalid unique id");
                    errCode = 1;
                } else if (packet.getResultCode() == Packet.PacketResult.ErrorIncorrectPassword) {
                    listener.onError((byte) 6);
                    errCode = 2;
                    log.info("Black box unloader - incorrect password");
                } else {
                    listener.onError((byte) 4);
                    log.info("Black box unloader - failed to send");
                }
                if (notifyErrors) {
                    Intent intent = new Intent("com.jalberix.wiatag.BG_ERROR");
                    intent.putExtra("bg_credentials_error", errCode);
                    context.sendBroadcast(intent);
                }
            }
        } else if (packet.getType() == 5) {
            // A type 5 reply acknowledges the last batch: its result byte, read unsigned, is how
            // many leading records to flag, capped at the list size. For example, a count of 40
            // over a 100-record batch sets bit 0 of the flags on records 0 to 39 only, and the
            // whole list is written back before the next query.
            int count = Math.min(DeviceUtils.toUnsigned(packet.getResult()), pendingLocations.size());
            for (int i = 0; i < count; i++) {
                pendingLocations.get(i).setFlags(pendingLocations.get(i).getFlags() | 1);
            }
            LocationDatabase.getInstance(context).updateLocations(pendingLocations);
            sendPending();
        } else {
            connection.disconnect();
            listener.onError((byte) 4);
            log.info("Black box unloader - failed to send, unknown packet type");
        }
    }

    private void enterWaitingMode() {
        Intent intent = new Intent();
        intent.setAction("action_update_state");
        context.sendBroadcast(intent);
        if (keepWaiting) {
            waitingMode = true;
            log.info("Black box unloader - go to waiting mode");
        } else {
            log.info("Black box unloader - exit from waiting mode");
            connection.disconnect();
            listener.onComplete();
        }
    }

    void sendPending() {
        waitingMode = false;
        // The database is queried again on every pass, so records stored while connected are
        // picked up, at most 255 at a time.
        pendingLocations = LocationDatabase.getInstance(context).queryUnsentLocations(255);
        if (pendingLocations.size() > 0) {
            sendBatch(pendingLocations);
        } else {
            enterWaitingMode();
        }
    }

    private void sendBatch(List<LocationEntity> locations) {
        // The batch is capped at 255 entries, matching the query limit, and its total encoded size
        // is kept under 10485760 bytes (10 MiB).
        int limit = 255;
        if (locations.size() <= 255) {
            limit = locations.size();
        }
        List<byte[]> collection = new ArrayList<>();
        int size = 0;
        // Sizes add up record by record. A record that keeps the total under the limit is added.
        // One that reaches the limit on its own can never be sent, so its bytes are taken back out
        // of the total and it is deleted from the database. Otherwise the loop stops and the rest
        // waits for the next pass. With records of 4 MiB each, two records give 8 MiB and a third
        // would give 12 MiB, so the batch holds two.
        for (int i = 0; i < limit; i++) {
            byte[] ret = ServerReporter.buildTrackPacket(locations.get(i), sendOptions).toBytes();
            size += ret.length;
            if (size < 10485760) {
                collection.add(ret);
            } else if (ret.length >= 10485760) {
                log.info("Black box unloader - message is too big for sending, delete it from db");
                size -= ret.length;
                LocationDatabase.getInstance(context).deleteLocation(locations.get(i).getId());
            } else {
                break;
            }
        }
        // All collected records go out as one compressed packet, and the server's type 5 reply
        // drives the next step.
        Packet packet = new Packet.CompressedPacketBuilder().appendAll(collection).build();
        log.info("Black box unloader - sending compressed batch packet with length " + size);
        connection.sendPacket(packet);


    }

    @Override
    public void onConnectFailed() {
        listener.onError((byte) 3);
        log.info("Black box unloader - failed to connect");
        // When enabled, bg_connection_error 1 tells listeners the connection attempt failed.
        if (notifyErrors) {
            Intent intent = new Intent("com.jalberix.wiatag.BG_ERROR");
            intent.putExtra("bg_connection_error", 1);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onDisconnected() {
        log.info("Black box unloader - on disconnected");
    }

    @Override
    public void onSendFailed() {
        log.info("Black box unloader - failed to send");
        // A failed send closes the session and reports code 4, the same as a rejected packet.
        connection.disconnect();
        listener.onError((byte) 4);
    }
}
