package com.jalberix.wiatag.core.lbs;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * connect works asynchronously. Until the pipeline has been built, handler is null and sendPacket
 * does nothing.
 */
public class PacketClient implements ClientApi {

    private EventLoopGroup eventLoopGroup;
    private PacketHandler handler;
    private ClientCallbacks callbacks = new ClientCallbacks();
    private ClientListener listener;
    private Channel channel;
    private PacketDecoder decoder;
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Random tag in the range 0-99 that tells client instances apart in the log. Two clients can
     * draw the same tag.
     */
    private String logPrefix = "Id:" + new Random().nextInt(100) + " ";

    private Bootstrap configureBootstrap(Bootstrap b, EventLoopGroup g, String host, int port, int timeOutMillis,final CommandListener commandListener) {

        // A new PacketDecoder is created for each connect. ClientCallbacks records sent
        // packets into whichever one is current.
        decoder = new PacketDecoder(commandListener);
        b.group(g).channel(NioSocketChannel.class)
                .remoteAddress(host, port)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        // Replaced on each channel init, so sendPacket always targets the latest
                        // pipeline.
                        handler = new PacketHandler(callbacks);

                        // Inbound data flows idle handler, decoder, encoder, handler. Writes from
                        // handler pass back through encoder and decoder. The idle handler fires
                        // ALL_IDLE after 300 seconds with no reads or writes.
                        ch.pipeline().addLast(
                                new IdleStateHandler(0, 0, 300),
                                decoder,
                                new ByteEncoder(),
                                handler
                        );

                    }
                });
        // -1 leaves Netty's default connect timeout in place.
        if (timeOutMillis != -1) {
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeOutMillis);
        }
        return b;
    }

    @Override
    public void connect(String host, int port, ClientListener listener, CommandListener commandListener) {
        connect(host, port, -1, listener,commandListener);
    }

    @Override
    public void connect(final String host, final int port, final int timeOutMillis, final ClientListener listener, final CommandListener commandListener) {
        // connect returns at once. sync() blocks only this executor thread until the connect
        // attempt finishes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DebugLog.log(logPrefix + "connect to: " + host + ":" + port);
                PacketClient.this.listener = listener;
                try {
                    // A new group is created for each connect. Only disconnect() shuts it down.
                    eventLoopGroup = new NioEventLoopGroup();
                    Bootstrap b = new Bootstrap();
                    b = configureBootstrap(b, eventLoopGroup, host, port, timeOutMillis,commandListener);
                    channel = b.connect().sync().channel();
                } catch (Exception e) {
                    // Reported on the executor thread. No caller disconnects after a failed
                    // connect, so the group from this attempt is shut down here.
                    disconnect();
                    PacketClient.this.listener.onConnectFailed();
                    e.printStackTrace();
                    DebugLog.log("Exception from client connect: " + e.toString());
                }
            }
        });

    }

    @Override
    public void disconnect() {
        // After one call both fields are null, so a repeated call only logs.
        DebugLog.log(logPrefix + "disconnect");
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    @Override
    public void sendPacket(Packet packet) {
        // Packets sent before the pipeline exists are dropped without any callback.
        if (handler != null) {
            DebugLog.log(logPrefix + "sendPacket type=" + packet.getType() + " " + packet);
            handler.sendPacket(packet);
        }
    }

    /**
     * Inner class, so each callback sees the client's current listener and decoder.
     */
    public class ClientCallbacks {
        public void onConnected() {
            DebugLog.log(logPrefix + "onConnected");
            listener.onConnected();
        }

        public void onDisconnected() {
            DebugLog.log(logPrefix + "onDisconnected");
            listener.onDisconnected();
        }

        public void onPacketSent(Packet packet, boolean success) {
            DebugLog.log(logPrefix + "onPacketSent type=" + packet.getType() + " id=" + packet.getId());
            // On success the packet is handed to decoder. On failure the slot is cleared and the
            // listener is told.
            if (success) {
                decoder.expect(packet);
            } else {
                decoder.expect(null);
                listener.onSendFailed();
            }
        }

        public void onPacketReceived(Packet packet) {
            DebugLog.log(logPrefix + "onPacketReceived " + packet);
            listener.onPacketReceived(packet);
        }

        /**
         * PacketHandler has already closed the channel context. disconnect() also releases the
         * channel and event loop group.
         */
        public void onIdleTimeout() {
            DebugLog.log(logPrefix + "onIdleTimeout");
            disconnect();
        }
    }

}
