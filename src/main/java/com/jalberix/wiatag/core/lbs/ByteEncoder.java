/*
 * Netty outbound encoder that writes each packet as its header bytes followed by its body bytes,
 * plus a static Base64 helper.
 */
package com.jalberix.wiatag.core.lbs;

import android.util.Base64;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public final class ByteEncoder extends MessageToByteEncoder {
    /** Text form of a binary parameter (Base64) for the JSON parameter arrays. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }


    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // Every outbound message is cast to Packet, so only packets may be written through this
        // encoder.
        encodePacket(ctx, (Packet) msg, out);
    }

    protected void encodePacket(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {
        DebugLog.log("encode");
        out.writeBytes(packet.header);
        out.writeBytes(packet.body);
    }
}
