package com.jalberix.wiatag.core.lbs;

import java.nio.ByteBuffer;

/**
 * Either wraps bytes that are already serialized and returns them unchanged, or builds big-endian
 * fixed-width records from arrays.
 */
public class BinaryRecords {

    private int[] times;
    private int mode;
    private int channel;
    private int[] values;
    private int[] extraA;
    private int[] extraB;
    private byte[] rawData;

    public BinaryRecords(
            int[] times,
            int mode,
            int channel,
            int[] values,
            int[] extraA,
            int[] extraB
    ) {
        this.times = times;
        this.mode = mode;
        this.channel = channel;
        this.values = values;
        this.extraA = extraA;
        this.extraB = extraB;
    }

    public BinaryRecords(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] serialize() {
            if (rawData != null) {
                return rawData;
            }
        int headerLength = 2; // 2 байта: byte N and byte mask
        // Each record holds 4 ints plus one per optional array, 4 bytes each. Example: 3 records
        // with only extraA give 2 + 3*4*5 = 62 bytes.
        int length = headerLength + times.length * 4 * ((this.extraA != null ? 1 : 0) + 4 + (extraB != null ? 1 : 0));
        ByteBuffer bufferdata = ByteBuffer.allocate(length);

        // The mask tells which optional arrays are present in each record.
        byte mask = 0;
        // Bits 1, 2, 4 and 8 mark time, mode, channel and value. 16 marks extraA and 32 marks
        // extraB, so 15 + 16 + 32 = 63.
        if ((this.extraA != null) && (extraB != null)) {
            mask = (byte) 63;
        } else if ((this.extraA != null) && (extraB == null)) {
            mask = (byte) 31;
        } else if ((this.extraA == null) && (extraB != null)) {
            mask = (byte) 47;
        } else {
            mask = (byte) 15;
        }

        // Only the low 8 bits of the record count are stored.
        bufferdata.put((byte) times.length).put(mask);

        // values, extraA and extraB, when present, must be at least as long as times.
        for (int i = 0; i < times.length; i++) {
            bufferdata.putInt(times[i]);
            bufferdata.putInt(mode);
            bufferdata.putInt(channel);
            bufferdata.putInt(values[i]);
            if (this.extraA != null) {
                bufferdata.putInt(this.extraA[i]);
            }
            if (extraB != null) {
                bufferdata.putInt(extraB[i]);
            }
        }

        return bufferdata.array();
    }
}
