package com.jalberix.wiatag.core.lbs;

import java.nio.ByteBuffer;

/**
 * Either wraps bytes that are already serialized and returns them unchanged, or builds big-endian
 * fixed-width records from arrays.
 */
public class BinaryRecords {

    private int[] cellIds;
    private int mcc;
    private int mnc;
    private int[] areaCodes;
    private int[] signalStrengths;
    private int[] extraB;
    private byte[] rawData;

    public BinaryRecords(
            int[] cellIds,
            int mcc,
            int mnc,
            int[] areaCodes,
            int[] signalStrengths,
            int[] extraB
    ) {
        this.cellIds = cellIds;
        this.mcc = mcc;
        this.mnc = mnc;
        this.areaCodes = areaCodes;
        this.signalStrengths = signalStrengths;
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
        // with only signalStrengths give 2 + 3*4*5 = 62 bytes.
        int length = headerLength + cellIds.length * 4 * ((this.signalStrengths != null ? 1 : 0) + 4 + (extraB != null ? 1 : 0));
        ByteBuffer bufferdata = ByteBuffer.allocate(length);

        // The mask tells which optional arrays are present in each record.
        byte mask = 0;
        // Bits 1, 2, 4 and 8 mark cell id, mcc, mnc and area code. 16 marks signalStrengths and
        // 32 marks extraB, so 15 + 16 + 32 = 63.
        if ((this.signalStrengths != null) && (extraB != null)) {
            mask = (byte) 63;
        } else if ((this.signalStrengths != null) && (extraB == null)) {
            mask = (byte) 31;
        } else if ((this.signalStrengths == null) && (extraB != null)) {
            mask = (byte) 47;
        } else {
            mask = (byte) 15;
        }

        // Only the low 8 bits of the record count are stored.
        bufferdata.put((byte) cellIds.length).put(mask);

        // areaCodes, signalStrengths and extraB, when present, must be at least as long as cellIds.
        for (int i = 0; i < cellIds.length; i++) {
            bufferdata.putInt(cellIds[i]);
            bufferdata.putInt(mcc);
            bufferdata.putInt(mnc);
            bufferdata.putInt(areaCodes[i]);
            if (this.signalStrengths != null) {
                bufferdata.putInt(this.signalStrengths[i]);
            }
            if (extraB != null) {
                bufferdata.putInt(extraB[i]);
            }
        }

        return bufferdata.array();
    }
}
