package com.jalberix.wiatag.core.lbs;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of a byte array, 0..65535 as the server's
 * unsigned 16-bit sequence it is compared with.
 */
public final class CrcCalculator {
    public static int calculate(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
