/*
 * Reports channel events to the client's callbacks and writes outgoing packets through the context
 * saved when the channel becomes active. Inbound messages arrive in channelRead already decoded
 * and go to onPacketReceived, and a write's outcome goes to onPacketSent. An all-idle event or an
 * exception closes the channel, and closing leads Netty to call channelInactive and thus
 * onDisconnected.
 */
package com.jalberix.wiatag.core.lbs;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

final class PacketHandler extends SimpleChannelInboundHandler {


    /**
     * Set in channelActive and never cleared; sendPacket drops packets while it is null.
     */
    private ChannelHandlerContext ctx;
    private PacketClient.ClientCallbacks callbacks;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        handlePacket(ctx, (Packet) msg);
    }

    protected void handlePacket(ChannelHandlerContext ctx, Packet packet) {

    }

    public PacketHandler(PacketClient.ClientCallbacks callbacks) {
        super();
        this.callbacks = callbacks;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        DebugLog.log("channelActive");
        // Stored before onConnected runs, so a packet sent from that callback is not dropped.
        this.ctx = ctx;
        if (callbacks != null)
            callbacks.onConnected();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        DebugLog.log("userEventTriggered " + evt);
        if (!(evt instanceof IdleStateEvent))
            return;

        IdleStateEvent e = (IdleStateEvent) evt;

        if (e.state() == IdleState.ALL_IDLE) {
            // Closing makes Netty call channelInactive, so onDisconnected fires as well as
            // onIdleTimeout.
            ctx.close();
            if (callbacks != null)
                callbacks.onIdleTimeout();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        DebugLog.log("channelInactive");
        if (callbacks != null)
            callbacks.onDisconnected();
    }

    /**
     * Writes through the stored context, so the packet is encoded by ByteEncoder. The listener
     * reports the result, and flush() is what actually sends the queued write.
     */
    public void sendPacket(final Packet packet) {
        // Before the channel is active there is no context: the packet is dropped.
        if (ctx == null)
            return;

        ctx.write(packet).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                DebugLog.log("operationComplete isSuccess " + future.isSuccess());
                if (callbacks != null) {
                    callbacks.onPacketSent(packet, future.isSuccess());
                }
            }

        });

        // Until this flush the write only sits in the outbound buffer, and the listener does not
        // complete.
        ctx.flush();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {

    }

    /**
     * Casts every message to Packet, so PacketDecoder must decode into Packet instances.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        DebugLog.log("channelRead " + msg);
        if (callbacks != null) {
            callbacks.onPacketReceived((Packet) msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        DebugLog.log("Internal exception: " + cause.toString());
        cause.printStackTrace();
        // Any pipeline exception ends the connection; channelInactive then reports the disconnect.
        ctx.close();
    }
}
