/*
 * Sends records and control requests to a tracking server over a fresh PacketClient connection and
 * reports each outcome through a ReportCallback. Most record senders build a LocationEntity into
 * callback.entity, wait for CurrentLocationDetector to deliver a fix, then hand off to
 * sendStoredEntity, which inserts the entity with flag bits 513 and calls transmitEntity.
 * transmitEntity checks network and roaming, sends one data packet built by buildTrackPacket, and
 * finishes in updateSendStatus, which clears bit 512, sets or clears bit 1, writes the entity back
 * and calls onComplete or onError. The entity lives in the callback, so a callback reused for a
 * second send before the first finishes has its entity replaced.
 */
package com.jalberix.wiatag.core.connection;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.jalberix.wiatag.core.TrackingService;
import com.jalberix.wiatag.core.lbs.BinaryRecords;
import com.jalberix.wiatag.core.lbs.ClientApi;
import com.jalberix.wiatag.core.lbs.ClientListener;
import com.jalberix.wiatag.core.lbs.CommandListener;
import com.jalberix.wiatag.core.lbs.GeoPoint;
import com.jalberix.wiatag.core.lbs.Packet;
import com.jalberix.wiatag.core.lbs.PacketClient;
import com.jalberix.wiatag.core.lbs.SettingsWriter;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.core.storage.LocationDatabase;
import com.jalberix.wiatag.core.util.CurrentLocationDetector;
import com.jalberix.wiatag.core.util.DeviceUtils;
import com.jalberix.wiatag.core.util.LocationUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerReporter {

    private static Logger log = LoggerFactory.getLogger(
            ServerReporter.class.getSimpleName());

    /**
     * Request config check crc.
     */
    public static void requestCrcCheck(final Context context, final ConnectionSettings settings,
                                       final ReportCallback callback) {
        // Each call opens its own client, and every reply path below disconnects after the first
        // packet, so one connection carries one request and one reply.
        final ClientApi client = new PacketClient();
        // A type 7 reply's sequence is compared with the stored crc. Results reach the callback as
        // onConnectFailed when the connection fails, onSendFailed when the send fails and onReply for any
        // reply. The callback may be null here.
        client.connect(settings.host, settings.port, 20000, new ClientListener() {
                    @Override
                    public void onConnected() {
                        // The request is an authentication packet with uniqueId and password, and
                        // settings.secure is passed to setReauth. The reply to it is what
                        // onPacketReceived inspects.
                        Packet out = new Packet.AuthPacketBuilder()
                                .setCredentials(settings.uniqueId, settings.password)
                                .setReauth(settings.secure)
                                .build();
                        client.sendPacket(out);
                    }

                    @Override
                    public void onConnectFailed() {
                        if (callback != null) {
                            callback.onConnectFailed();
                        }
                    }

                    @Override
                    public void onSendFailed() {
                        // The connection is closed before the callback runs, so the callback never
                        // sees an open client after a failed send.
                        client.disconnect();
                        if (callback != null) {
                            callback.onSendFailed();
                        }
                    }

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onPacketReceived(Packet packet) {
                        // Only a type 7 reply is checked against settings.crc. A mismatch
                        // broadcasts a notice, and a reply of any other type skips the check but
                        // still disconnects.
                        if (packet.getType() == 7) {
                            if (packet.getSequence() != settings.crc) {
                                context.sendBroadcast(new Intent("com.jalberix.wiatag.ACTION_REMOTE_CRC_DIFFERENT"));
                            }
                        }
                        client.disconnect();
                        if (callback != null) {
                            callback.onReply(packet);
                        }
                    }
                },
                new CommandListener() {
                    @Override
                    public void onCommand(String cmd) {
                        // Commands pushed by the server are not acted on here. They are
                        // rebroadcast with the command string in an extra, and the same forwarding
                        // appears in every connection method of this class.
                        Intent intent = new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                        intent.putExtra("server_tcp_command_extra", cmd);
                        context.sendBroadcast(intent);
                    }
                }
        );
    }

    /**
     * Marks the entity as pending, stores it and sends it to the server.
     */
    public static void sendLocation(final LocationEntity entity, final Context context, final ConnectionSettings connectionSettings,
                                    final SendOptions sendOptions,
                                    final ReportCallback callback) {
        // 513 is bits 512 and 1. updateSendStatus later clears 512 and keeps 1 only on success, so
        // if no outcome ever arrives, the stored row keeps bit 512.
        entity.addFlags(513);

        // Writes through updateLocations, whereas sendStoredEntity uses insertLocation for
        // entities it builds itself.
        LocationDatabase.getInstance(context).updateLocations(Collections.singletonList(entity));

        // transmitEntity and updateSendStatus read the entity only from the callback, so it must
        // be set before the call.
        callback.entity = entity;
        transmitEntity(context, connectionSettings, sendOptions, callback);
    }

    /**
     * Precondition: callback.entity is already set. It is inserted as a new row with bits 513 and
     * then sent. The location senders and the first-start, config and status senders all end here.
     */
    private static void sendStoredEntity(Context context, ConnectionSettings connectionSettings, SendOptions sendOptions, ReportCallback callback) {
        (callback.getEntity()).addFlags(513);
        LocationDatabase.getInstance(context).insertLocation(callback.getEntity());
        transmitEntity(context, connectionSettings, sendOptions, callback);
    }

    private static void transmitEntity(final Context context, final ConnectionSettings settings, final SendOptions sendOptions,
                                       final ReportCallback callback) {

        // The checks run in order. No network yields error 1, and roaming while
        // settings.roamingAllowed is false yields error 2, both without opening any connection.
        // Only when both checks pass is a client created.
        if (!DeviceUtils.isNetworkConnected(context)) {
            updateSendStatus(context, (byte) 1, callback);
        } else {
            //check roaming status
            if (DeviceUtils.isRoaming(context) && !settings.roamingAllowed) {
                updateSendStatus(context, (byte) 2, callback);
            } else {
                final ClientApi client = new PacketClient();
                client.connect(settings.host, settings.port, new ClientListener() {
                    @Override
                    public void onConnected() {
                        // The payload is built only once the connection is up, so it reflects the
                        // entity as it is at that moment. The credentials travel in the outer
                        // packet, not in the payload.
                        Packet out = new Packet.DataPacketBuilder()
                                .setStrings(settings.uniqueId, settings.password)
                                .setPayload(buildTrackPacket(callback.getEntity(), sendOptions).toBytes())
                                .build();
                        client.sendPacket(out);
                    }

                    @Override
                    public void onConnectFailed() {
                        // Error 3 is reported without a disconnect, since no connection was made.
                        updateSendStatus(context, (byte) 3, callback);
                    }

                    @Override
                    public void onSendFailed() {
                        client.disconnect();
                        // Error 4 covers both a failed send and any reply result code not matched
                        // below.
                        updateSendStatus(context, (byte) 4, callback);
                    }

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onPacketReceived(Packet packet) {
                        // The client is closed first, then the result code picks the outcome:
                        // Success calls onComplete, ErrorNoSuchUnit gives 5,
                        // ErrorIncorrectPassword gives 6, and anything else gives 4. Code 7 comes
                        // only from the location senders when no fix is found.
                        client.disconnect();
                        Packet.PacketResult resultCode = packet.getResultCode();
                        if (resultCode == Packet.PacketResult.Success) {
                            updateSendStatus(context, null, callback);
                        } else if (resultCode == Packet.PacketResult.ErrorNoSuchUnit) {
                            updateSendStatus(context, (byte) 5, callback);
                        } else if (resultCode == Packet.PacketResult.ErrorIncorrectPassword) {
                            updateSendStatus(context, (byte) 6, callback);
                        } else {
                            updateSendStatus(context, (byte) 4, callback);
                        }
                    }
                },
                        new CommandListener() {
                            @Override
                            public void onCommand(String cmd) {
                                Intent intent = new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                                intent.putExtra("server_tcp_command_extra", cmd);
                                context.sendBroadcast(intent);
                            }
                        }
                );
            }
        }

    }

    /**
     * Single exit for transmitEntity. It always clears bit 512, then clears bit 1 on error or sets
     * it on success, saves the entity and notifies the callback. A null errorCode means success,
     * which is why the parameter is a boxed Byte. Example: an entity with flags 513 ends with bit
     * 1 set and 512 cleared after success, and with both cleared after error 4, other bits
     * unchanged.
     */
    private static void updateSendStatus(Context context, Byte errorCode, ReportCallback callback) {
        callback.getEntity().removeFlags(512);
        if (errorCode != null) {
            callback.getEntity().removeFlags(1);
            LocationDatabase.getInstance(context).updateLocations(Collections.singletonList(callback.getEntity()));
            callback.onError(errorCode);
        } else {
            callback.getEntity().addFlags(1);
            LocationDatabase.getInstance(context).updateLocations(Collections.singletonList(callback.getEntity()));
            callback.onComplete();
        }
    }

    /**
     * Send current location by event
     */
    public static void sendCurrentLocation(final Context context, final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                           final ReportCallback callback) {
        // The entity starts without a Location, and the fix is filled in later by setLocation. The
        // mock-location value -1 means buildTrackPacket never adds "mc" for it.
        callback.entity = new LocationEntity(null, System.currentTimeMillis(), DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context), sendOptions.extraParam, sendOptions.statusIndex, -1,
                TrackingService.getCurrentServiceMode());
        // 12 is bits 8 and 4. Bit 8 keeps the device time in the header, and bit 4 makes
        // buildTrackPacket call enableFlag.
        callback.entity.addFlags(12);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                // There is no null check here, so the entity is sent with whatever setLocation
                // stored. buildTrackPacket omits the position and the location-based fields when
                // getLocation() returns null.
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Send info that the app was successfully installed
     */
    public static void sendFirstStart(final Context context, final ConnectionSettings connectionSettings) {
        // Both overrides only call the empty base methods, so nothing observes the outcome of this
        // send.
        ReportCallback innerCallback = new ReportCallback() {
            @Override
            protected void onComplete() {
                super.onComplete();
            }

            @Override
            protected void onError(byte errorCode) {
                super.onError(errorCode);
            }
        };

        long time = System.currentTimeMillis();
        // Battery -1, null cell info and status index -1 leave those fields empty. sendOptions is
        // passed as null, so buildTrackPacket skips every option-controlled field and sends only
        // the header, flag and parameters.
        innerCallback.entity = new LocationEntity(null, time, -1, null, null, -1, -1, TrackingService.getCurrentServiceMode());
        innerCallback.entity.addFlags(8);
        innerCallback.entity.addIntParameter("first_start", 1);
        sendStoredEntity(context, connectionSettings, null, innerCallback);
    }

    /**
     * Send config file
     */
    public static void sendConfigFile(final String config, final Context context, final ConnectionSettings connectionSettings, final String configName) {
        ReportCallback innerCallback = new ReportCallback() {
            @Override
            protected void onComplete() {
                super.onComplete();
            }

            @Override
            protected void onError(byte errorCode) {
                super.onError(errorCode);
            }
        };

        long time = System.currentTimeMillis();
        innerCallback.entity = new LocationEntity(null, time, -1, null, null, -1, -1, TrackingService.getCurrentServiceMode());
        innerCallback.entity.addFlags(8);
        Date date = new Date(time);
        String name;
        if (TextUtils.isEmpty(configName)) {
            // With no name given, the locale's date and time formats are joined with underscores
            // and ".json" is appended. The exact text depends on the device locale.
            name = "cfg_" + DateFormat.getDateFormat(context).format(date).trim() + "_" + DateFormat.getTimeFormat(context).format(date).trim() + ".json";
        } else {
            name = configName;
        }
        // The name is used twice: as the "config" text parameter and as the key of the binary
        // parameter that holds the UTF-8 bytes.
        innerCallback.entity.addTextParameter("config", name);
        try {
            innerCallback.entity.addBinaryParameter(name, config.getBytes("UTF-8"));
            // The entity is stored and sent only if encoding succeeds. UTF-8 is a charset every
            // Java platform must support, so the catch does not run in practice.
            sendStoredEntity(context, connectionSettings, null, innerCallback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current location once it is detected.
     */
    public static void sendLocationOnce(final Context context, final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                        final ReportCallback callback) {
        // Unlike the senders that build the entity before detection, this one builds it only after
        // a non-null fix, so the mock-location value can be taken from that fix.
        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                if (location != null) {
                    int mockLocation = LocationUtils.getMockLocation(context, location);
                    callback.entity = new LocationEntity(location, System.currentTimeMillis(),
                            DeviceUtils.getBatteryLevel(context),
                            DeviceUtils.getCellTowerInfo(context),
                            sendOptions.extraParam,
                            sendOptions.statusIndex,
                            mockLocation, TrackingService.getCurrentServiceMode()
                    );
                    callback.entity.addFlags(8);
                    sendStoredEntity(context, connectionSettings, sendOptions, callback);
                } else {
                    // With no fix, code 7 goes straight to onError. Nothing is written to the
                    // database, and this call does not set callback.entity.
                    callback.onError((byte) 7);
                }
            }
        });
    }

    /**
     * Send current location with text
     */
    public static void sendLocationText(final boolean permanent, final Context context, final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                        final ReportCallback callback) {
        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                if (location != null) {
                    int mockLocation = LocationUtils.getMockLocation(context, location);
                    callback.entity = new LocationEntity(location, System.currentTimeMillis(),
                            DeviceUtils.getBatteryLevel(context),
                            DeviceUtils.getCellTowerInfo(context),
                            sendOptions.extraParam,
                            sendOptions.statusIndex,
                            mockLocation, TrackingService.getCurrentServiceMode()
                    );
                    callback.entity.addFlags(8);

                    // Coordinates use the default double text. Example: latitude 54.5 and
                    // longitude 27.25 give "54.5; 27.25".
                    String txtParam = String.format("%s; %s", location.getLatitude(), location.getLongitude());
                    callback.entity.addTextParameter("text", txtParam);
                    if (permanent) {
                        // Bit 128 marks a permanent text. sendPhoto and sendPhotos use bit 1024
                        // for their permanent argument instead.
                        callback.entity.addFlags(128);
                    }
                    sendStoredEntity(context, connectionSettings, sendOptions, callback);
                } else {
                    callback.onError((byte) 7);
                }
            }
        });
    }

    /**
     * Send current location with photo
     */
    public static void sendPhotos(final boolean permanent,
                                  final Context context, final List<File> photos,
                                  final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                  final ReportCallback callback) {
        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {

                // Every entity is created and inserted first, each with bits 513. They are then
                // sent one at a time as sendNextEntity consumes this list.
                final List<LocationEntity> entityArr = new ArrayList<>();

                for (File photo : photos) {
                    // One entity per photo, all sharing the single fix given to this callback and
                    // each stamped with its own currentTimeMillis.
                    LocationEntity entity = new LocationEntity(
                            null,
                            System.currentTimeMillis(),
                            DeviceUtils.getBatteryLevel(context),
                            DeviceUtils.getCellTowerInfo(context),
                            sendOptions.extraParam,
                            sendOptions.statusIndex, -1, TrackingService.getCurrentServiceMode()
                    );
                    entity.addFlags(8);
                    if (permanent) {
                        entity.addFlags(1024);
                    }
                    entity.setImage(photo);
                    entity.setLocation(location);
                    entity.addFlags(513);
                    LocationDatabase.getInstance(context).insertLocation(entity);
                    entityArr.add(entity);
                }

                // Chains the sends. Each outcome, success or error, moves on to the next photo, so
                // one failure does not stop the rest. The caller's callback receives no per-photo
                // errors and gets a single onComplete once the list is empty.
                ReportCallback externalCallback = new ReportCallback() {
                    @Override
                    protected void onComplete() {
                        super.onComplete();
                        sendNextEntity(context, connectionSettings, sendOptions,
                                this, entityArr, callback);
                    }

                    @Override
                    protected void onError(byte errorCode) {
                        sendNextEntity(context, connectionSettings, sendOptions,
                                this, entityArr, callback);
                    }
                };

                // With an empty photo list, the caller's onComplete fires at once and nothing is
                // sent.
                sendNextEntity(context, connectionSettings, sendOptions,
                        externalCallback, entityArr, callback);
            }
        });
    }

    /**
     * Removes from the front, so photos go out in list order. It calls transmitEntity directly
     * because the entities were already inserted. Example: three photos give three transmitEntity
     * calls, then one finishCallback.onComplete.
     */
    private static void sendNextEntity(Context context, ConnectionSettings connectionSettings, SendOptions sendOptions,
                                       ReportCallback callback, List<LocationEntity> entityArr, ReportCallback finishCallback) {
        if (entityArr.size() > 0) {
            callback.entity = entityArr.remove(0);
            transmitEntity(context, connectionSettings, sendOptions, callback);
        } else {
            finishCallback.onComplete();
        }
    }

    public static void sendPhoto(boolean permanent, final Context context, File photo,
                                 final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                 final ReportCallback callback) {
        // The entity and image are set before detection starts, so callback.entity is already in
        // place when this method returns.
        callback.entity = new LocationEntity(
                null,
                System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                sendOptions.extraParam,
                sendOptions.statusIndex, -1, TrackingService.getCurrentServiceMode()
        );
        callback.entity.addFlags(8);
        if (permanent) {
            callback.entity.addFlags(1024);
        }
        callback.entity.setImage(photo);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                Log.i("tagPhoto", "onCurrentLocation");
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Send message to the server
     */
    public static void sendTextParameters(final Context context,
                                          Pair<String, Integer> additionalInt,
                                          Pair<String, String> additionalParams,
                                          final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                          final ReportCallback callback) {
        // additionalParams must be non-null because its first and second are read below. These
        // arguments fill the slots other senders fill from sendOptions.extraParam and
        // sendOptions.statusIndex, and the index is -1 when additionalInt is null.
        callback.entity = new LocationEntity(
                null,
                System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                additionalParams,
                additionalInt != null ? additionalInt.second : -1,
                -1,
                TrackingService.getCurrentServiceMode()
        );

        callback.entity.addFlags(8);
        // The pair is used twice: as the entity's pair argument and as a text parameter named by
        // its first element.
        callback.entity.addTextParameter(additionalParams.first, additionalParams.second);

        if (additionalInt != null) {
            // The int is recorded both as the entity's status index argument above and as a named
            // int parameter.
            callback.entity.addIntParameter(additionalInt.first, additionalInt.second);
        }

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Sends a service status to the server.
     */
    public static void sendStatus(final Context context, final Integer locationStatus,
                                  final Boolean crashStatus,
                                  final Integer onStatus,
                                  final boolean sendToServer,
                                  final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                  final ReportCallback callback) {

        // No location detection happens here. The status entity goes out without a position, with
        // battery -1 and no cell data.
        callback.entity = new LocationEntity(null, System.currentTimeMillis(), -1,
                null, null, -1, -1,
                TrackingService.getCurrentServiceMode());
        callback.entity.addFlags(8);

        // Only the first non-null status is recorded. Example: locationStatus 0 with crashStatus
        // true adds just "ls"=0. With all three null, the entity carries no status parameter.
        if (locationStatus != null) {
            callback.entity.addIntParameter("ls", locationStatus);
            log.info("Location Services Status = " + locationStatus);
        } else if (crashStatus != null) {
            callback.entity.addIntParameter("cr", crashStatus ? 1 : 0);
            log.info("Crash Status = " + crashStatus);
        } else if (onStatus != null) {
            callback.entity.addIntParameter("s_on", onStatus);
            log.info("Service on Status = " + onStatus + ", send to server = " + sendToServer);
        }

        // When sendToServer is false, the entity is built but neither stored nor sent, and the
        // callback is never called.
        if (sendToServer) {
            sendStoredEntity(context, connectionSettings, sendOptions, callback);
        }
    }

    /**
     * Send message to the server
     */
    public static void sendTextMessage(final Context context,
                                       final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                       final String text,
                                       final ReportCallback callback) {
        callback.entity = new LocationEntity(
                null, System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                sendOptions.extraParam, sendOptions.statusIndex, -1,
                TrackingService.getCurrentServiceMode()
        );
        // Bit 8 alone keeps the header at device time. The message goes out as the "text"
        // parameter.
        callback.entity.addFlags(8);
        callback.entity.addTextParameter("text", text);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    public static void sendTextEvent(final Context context,
                                     final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                     final String text,
                                     final ReportCallback callback) {
        callback.entity = new LocationEntity(
                null, System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                sendOptions.extraParam, sendOptions.statusIndex, -1,
                TrackingService.getCurrentServiceMode()
        );
        // 24 is bits 8 and 16. Apart from that bit, this matches sendTextMessage.
        callback.entity.addFlags(24);
        callback.entity.addTextParameter("text", text);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Send QR code
     */
    public static void sendQrCode(final Context context,
                                  final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                  final String text,
                                  final ReportCallback callback) {
        callback.entity = new LocationEntity(
                null, System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                sendOptions.extraParam, sendOptions.statusIndex, -1,
                TrackingService.getCurrentServiceMode()
        );
        // 72 is bits 8 and 64. The scanned text is sent under both "qr" and "text".
        callback.entity.addFlags(72);
        callback.entity.addTextParameter("qr", text);
        callback.entity.addTextParameter("text", text);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Send NFC tag
     */
    public static void sendNfcTag(final Context context,
                                  final ConnectionSettings connectionSettings, final SendOptions sendOptions,
                                  final String text,
                                  final ReportCallback callback) {
        callback.entity = new LocationEntity(
                null, System.currentTimeMillis(),
                DeviceUtils.getBatteryLevel(context),
                DeviceUtils.getCellTowerInfo(context),
                sendOptions.extraParam, sendOptions.statusIndex, -1,
                TrackingService.getCurrentServiceMode()
        );
        // 40 is bits 8 and 32. The tag text is sent under both "nfc" and "text".
        callback.entity.addFlags(40);
        callback.entity.addTextParameter("nfc", text);
        callback.entity.addTextParameter("text", text);

        CurrentLocationDetector detector = new CurrentLocationDetector();
        detector.start(context, new CurrentLocationDetector.LocationCallback() {
            @Override
            public void onCurrentLocation(Location location) {
                callback.entity.setLocation(location);
                sendStoredEntity(context, connectionSettings, sendOptions, callback);
            }
        });
    }

    /**
     * Starts the black box uploader.
     */
    public static void startLocationSender(Context context, ConnectionSettings connectionSettings, SendOptions sendOptions, ReportCallback callback) {
        // The instance is not kept. Constructing it is the only call made here, with both booleans
        // false and the callback passed through.
        new BlackBoxUploader(context, connectionSettings, sendOptions, false, false, callback);
    }

    /**
     * Create settings writer object
     */
    static SettingsWriter buildTrackPacket(LocationEntity locationEntity, SendOptions sendOptions) {
        // The header starts as device time in whole seconds. Example: 1,700,000,123,456 ms becomes
        // 1,700,000,123.
        SettingsWriter payload = new SettingsWriter()
                .setHeader((int) (locationEntity.getDeviceTime() / 1000));
        if (locationEntity.getLocation() != null) {
            Location location = locationEntity.getLocation();
            // Converts m/s to km/h and truncates, so 10 m/s gives 36. The short cast wraps values
            // beyond the short range, and results above 1200 or below 0 are then sent as 0.
            int speedInt = (short) (int) (location.getSpeed() * 3.6d);
            short speed = (speedInt > 1200 || speedInt < 0) ? 0 : (short) speedInt;
            // Bearing is truncated to whole degrees, so 359.7 gives 359. A negative result is sent
            // as 0.
            int courseInt = (short) (int) location.getBearing();
            short course = courseInt < 0 ? 0 : (short) courseInt;
            payload.setPosition(new GeoPoint(
                    location.getLongitude(), location.getLatitude(),
                    location.getAltitude(), speed, course,
                    (byte) DeviceUtils.accuracyToLevel(location.getAccuracy())));

            // Without bit 8, the header is replaced by the fix time in seconds. With bit 8, the
            // device time set above stays.
            if (!locationEntity.hasFlags(8)) {
                payload.setHeader((int) (location.getTime() / 1000));
            }
        }
        // Every field in this block needs non-null sendOptions. The flag, image and parameters
        // below are added either way.
        if (sendOptions != null) {
            if (sendOptions.useLbs && locationEntity.getLbsData() != null) {
                payload.setRecords(new BinaryRecords(locationEntity.getLbsData()));
            }

            if (sendOptions.useProvider && locationEntity.getLocation() != null) {
                payload.setLabel(locationEntity.getLocation().getProvider());
            }

            if (sendOptions.useAccuracy && locationEntity.getLocation() != null) {
                payload.setAccuracy(locationEntity.getLocation().getAccuracy());
            }

            // Battery is narrowed to a byte first. The -1 that senders pass when no level is read
            // is therefore skipped, and only 0 to 100 is sent.
            byte battery = (byte) locationEntity.getBattery();
            if (sendOptions.useBattery && battery >= 0 && battery <= 100) {
                payload.setBattery(battery);
            }

            // The statuses JSON takes priority. The extraParam pair is used only when that JSON is
            // null or empty.
            if (sendOptions.useStatuses) {
                if (locationEntity.getStatusesJson() != null &&
                        !locationEntity.getStatusesJson().isEmpty()) {
                    DeviceUtils.applyJsonSettings(locationEntity.getStatusesJson(), payload);
                } else if (sendOptions.extraParam != null) {
                    payload.putString(sendOptions.extraParam.first, sendOptions.extraParam.second);
                }
            }

            // -1 is the value senders pass when no mock check was made, so "mc" is sent only for
            // entities built from a fix.
            if (sendOptions.useMockLocation && locationEntity.getMockLocation() != -1) {
                payload.putInt("mc", locationEntity.getMockLocation());
            }
        }
        if (locationEntity.hasFlags(4)) {
            payload.enableFlag();
        }
        // The image is attached only if its path exists and is a regular file. A read failure is
        // printed, and the packet goes out without the image.
        if (locationEntity.getImage() != null && locationEntity.getImage().exists() && locationEntity.getImage().isFile()) {
            try {
                payload.setPayload(locationEntity.getImage().getName(), DeviceUtils.readFileBytes(locationEntity.getImage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Parameters JSON is applied last, after every other field has been set.
        if (locationEntity.getParamsJson() != null && !locationEntity.getParamsJson().isEmpty()) {
            DeviceUtils.applyJsonSettings(locationEntity.getParamsJson(), payload);
        }

        return payload;
    }

    /**
     * Sends the remote control and chat state for the unit.
     */
    public static void sendRemoteControlState(final Context context, final boolean remote, final boolean chat, final ConnectionSettings settings,
                                              final String deviceId, final ReportCallback callback, final String phoneNumber) {
        // Same one-shot pattern as requestCrcCheck but without the extra connect argument. One
        // remote-control packet is sent, and the first reply closes the connection and goes to
        // onReply.
        final ClientApi client = new PacketClient();
        client.connect(settings.host, settings.port, new ClientListener() {
                    @Override
                    public void onConnected() {
                        Packet out = new Packet.RemoteControlPacketBuilder(settings.uniqueId, settings.password)
                                .setAuthFlags(remote, context.getPackageName(), deviceId, phoneNumber)
                                .setSessionFlags(chat, context.getPackageName(), deviceId, phoneNumber)
                                .build();
                        // The log line writes a fixed mask after the uniqueId in place of a
                        // credential value.
                        log.info(String.format("Changing remote control to state %b and chat to state %b for unit %s %s with id %s",
                                remote, chat, settings.uniqueId, "***", deviceId));
                        client.sendPacket(out);
                    }

                    @Override
                    public void onConnectFailed() {
                        if (callback != null) {
                            callback.onConnectFailed();
                        }
                    }

                    @Override
                    public void onSendFailed() {
                        client.disconnect();
                        if (callback != null) {
                            callback.onSendFailed();
                        }
                    }

                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onPacketReceived(Packet packet) {
                        client.disconnect();
                        log.info(String.format("Changing remote control on packet received: %s", packet.toString()));
                        if (callback != null) {
                            callback.onReply(packet);
                        }
                    }
                },
                new CommandListener() {
                    @Override
                    public void onCommand(String cmd) {
                        Intent intent = new Intent("com.jalberix.wiatag.NEW_TCP_COMMAND");
                        intent.putExtra("server_tcp_command_extra", cmd);
                        context.sendBroadcast(intent);
                    }
                }
        );
    }

}
