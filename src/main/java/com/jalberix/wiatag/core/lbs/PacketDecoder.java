/*
 * Netty decoder for inbound bytes, which are either server text commands or the reply to the one
 * outgoing packet registered with expect. state is Byte.MAX_VALUE while no reply is in progress.
 * Once the reply's leading id byte matches the outgoing packet, state holds that packet's type
 * until enough bytes for that type have arrived. Reply fields are stored on the outgoing Packet
 * object itself, which is then emitted as the decoded message, while commands go to the
 * CommandListener.
 */
package com.jalberix.wiatag.core.lbs;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

final class PacketDecoder extends ByteToMessageDecoder {
    private byte state = Byte.MAX_VALUE;
    private Packet packet;
    private CommandListener listener;

    public PacketDecoder(CommandListener listener) {
        this.listener = listener;
    }

    public void expect(Packet packet) {
        this.packet = packet;
        // Drops any half-read reply, so the next bytes start a fresh one.
        this.state = Byte.MAX_VALUE;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        DebugLog.log("decode " + in.readableBytes());
        // The marker is only checked between replies, so a 0xff byte inside a reply is not
        // mistaken for a command.
        if (state == Byte.MAX_VALUE && in.readableBytes() > 0 && in.getByte(in.readerIndex()) == (byte) 0xff) {
            //server commands: a 0xff marker followed by zero-terminated text
            byte[] bytes = new byte[in.readableBytes()];
            in.getBytes(in.readerIndex(), bytes);
            int index = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    // index is 0 here, so size is the text length between the marker and the
                    // terminator. For bytes ff 61 62 00 the zero is at i=3, size is 2, four bytes
                    // are skipped and the command text is "ab". Without a terminator nothing is
                    // consumed, and Netty calls decode again once more bytes arrive.
                    int size = i - index - 1;
                    in.skipBytes(size + 2);
                    byte[] data = new byte[size];
                    System.arraycopy(bytes, index + 1, data, 0, data.length);
                    // Decodes the text with the platform default charset.
                    String cmd = new String(data);
                    listener.onCommand(cmd);
                    index = i + 1;
                    break; // one command a call: the bytes after it may be the reply, not another command
                }
            }
        } else {
            Packet out_packet = packet;
            if (out_packet == null) {
                DebugLog.log("outgoing packet is null");
                // Reply bytes stay buffered until expect registers a packet.
                return;
            }
            if (in.readableBytes() > 0) {
                if (state == Byte.MAX_VALUE) {
                    byte id = in.readByte();
                    if (id != out_packet.getId()) {
                        throw new RuntimeException("incoming packet id: " + id +
                                " != outgoing packet id: " + " " + out_packet.getId());
                    }
                    // Saving the type lets a reply that is split across reads continue on the next
                    // call without reading the id again.
                    state = out_packet.getType();
                    DebugLog.log("packet received type=" + state + " id=" + out_packet.getId());
                }
                switch (state) {
                    case 0: {
                        // Type 0 waits for a four-byte big-endian size; if fewer bytes have
                        // arrived, the state is kept and nothing is emitted.
                        if (in.readableBytes() >= 4) {
                            int size = in.readInt();
                            out_packet.setSize(size);
                            out.add(out_packet);
                            DebugLog.log("size = " + size);
                            state = Byte.MAX_VALUE;
                        }
                        break;
                    }
                    case 7: {
                        // Type 7 needs three bytes: a result byte, then an unsigned 16-bit
                        // sequence. Setting the sequence after out.add is still in time, because
                        // Netty passes the decoded list on only after decode returns.
                        if (in.readableBytes() >= 3) {
                            byte result = in.readByte();
                            out_packet.setResult(result);
                            out.add(out_packet);
                            out_packet.setSequence(in.readUnsignedShort());
                            DebugLog.log("src result = " + out_packet.describe());
                            state = Byte.MAX_VALUE;
                        }
                        break;
                    }
                    default: {
                        // Positive types take a single result byte. Types 0 and 7 were handled
                        // above, so this rejects negative types.
                        if (state <= 0) {
                            throw new RuntimeException("unknown packet type " + state);
                        }
                        byte result = in.readByte();
                        out_packet.setResult(result);
                        out.add(out_packet);
                        DebugLog.log("result = " + out_packet.describe());
                        state = Byte.MAX_VALUE;
                        break;
                    }
                }
            }
        }
    }
}
