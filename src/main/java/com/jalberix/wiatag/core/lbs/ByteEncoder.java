package com.jalberix.wiatag.core.lbs;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

final class ByteEncoder extends MessageToByteEncoder {
    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        encodePacket(ctx, (Packet) msg, out);
    }

    protected void encodePacket(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {
        DebugLog.log("encode");
        out.writeBytes(packet.header);
        out.writeBytes(packet.body);
    }
}
