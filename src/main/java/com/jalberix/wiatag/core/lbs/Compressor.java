/*
 * Deflates a byte array into a new array in zlib format with default settings. finish() is called
 * before the loop, so deflate keeps emitting output in 1024-byte chunks until all input and the
 * trailer are written.
 */
package com.jalberix.wiatag.core.lbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

final class Compressor {
    public static byte[] compress(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        byte[] res = outputStream.toByteArray();
        outputStream.close();
        deflater.end();
        return res;
    }
}
