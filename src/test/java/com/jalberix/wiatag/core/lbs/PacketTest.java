/*
 * Checks the wire form of built packets and what the inbound decoder passes on. assertHeader reads
 * the six-byte header of a built packet and compares it with the body length, the packet id and
 * the type. The login and batch tests build packets through their builders and check the header
 * and the body bytes; the batch body is inflated first. The decoder test feeds raw bytes through a
 * Netty EmbeddedChannel and checks what reaches the command callback.
 */
package com.jalberix.wiatag.core.lbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class PacketTest {

    /** Frame: uint32 length (body + 2), id, type | 0x10. */
    private static void assertHeader(Packet packet, int type) {
        ByteBuffer header = ByteBuffer.wrap(packet.header);
        assertEquals(6, packet.header.length);
        // The length counts the body plus the id byte and the type byte, so the 14-byte login body
        // below gives 16.
        assertEquals(packet.body.length + 2, header.getInt());
        assertEquals(packet.getId(), header.get());
        // The byte read here is signed, which holds for the types used in these tests: 1, 5 and 7
        // give 17, 21 and 23.
        assertEquals(type | 0x10, header.get());
        assertEquals(type, packet.getType());
    }

    @Test
    public void loginPacketCarriesUnitIdAndPassword() {
        Packet packet = new Packet.AuthPacketBuilder().setCredentials("351234", "secret").build();

        assertHeader(packet, 1);
        // Each credential ends with a zero byte, so "351234" and "secret" give 6+1+6+1 = 14 bytes.
        assertArrayEquals("351234\0secret\0".getBytes(StandardCharsets.UTF_8), packet.body);
        // Setting reauth changes the type from 1 to 7.
        assertHeader(new Packet.AuthPacketBuilder().setCredentials("1", "2").setReauth(true).build(), 7);
    }

    @Test
    public void batchPacketIsZlibOfConcatenatedRecords() throws Exception {
        byte[] first = new SettingsWriter().setHeader(1700000000).putString("text", "hi").toBytes();
        byte[] second = new SettingsWriter().setHeader(1700000060).putInt("ls", 3).toBytes();

        Packet packet = new Packet.CompressedPacketBuilder().appendAll(Arrays.asList(first, second)).build();

        assertHeader(packet, 5);
        Inflater inflater = new Inflater();
        inflater.setInput(packet.body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Loops until the zlib stream ends, because one inflate call may not produce the whole
        // result.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        // The expected body is the two records back to back. Each record starts with 0x0A and its
        // four-byte timestamp. Then 0x01 comes before the string parameter and 0x03 before the int
        // one, and names and string values end in a zero byte.
        ByteBuffer expected = ByteBuffer.allocate(first.length + second.length)
                .put((byte) 0x0A).putInt(1700000000).put((byte) 0x01).put("text\0hi\0".getBytes(StandardCharsets.UTF_8))
                .put((byte) 0x0A).putInt(1700000060).put((byte) 0x03).put("ls\0".getBytes(StandardCharsets.UTF_8)).putInt(3);
        assertArrayEquals(expected.array(), out.toByteArray());
    }

    @Test
    public void decoderHandsOnAServerCommandAndKeepsNoBuffer() {
        List<String> commands = new ArrayList<>();
        EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder(commands::add));
        UnpooledByteBufAllocator allocator = new UnpooledByteBufAllocator(false);

        // The frame is 0xff, then the command text, then a terminating zero byte.
        channel.writeInbound(allocator.heapBuffer().writeByte(0xff)
                .writeBytes("get_position".getBytes(StandardCharsets.UTF_8)).writeByte(0));

        assertEquals(Arrays.asList("get_position"), commands);
        // Zero used heap memory after the write shows the decoder released the inbound buffer once
        // it had handed the command on.
        assertEquals(0, allocator.metric().usedHeapMemory());
    }
}
