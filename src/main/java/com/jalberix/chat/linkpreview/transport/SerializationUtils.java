/*
 * Converts Serializable objects to Java serialization bytes and back, so callers such as the disk
 * cache need no try blocks. Every checked IO or class-lookup failure is wrapped in the unchecked
 * TransportException. serialize runs serializeToStream into an in-memory buffer, and deserialize
 * reverses it over any stream.
 */
package com.jalberix.chat.linkpreview.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static void serializeToStream(Serializable o, OutputStream os) {
        org.jsoup.helper.Validate.isTrue(os != null, "The OutputStream must not be null");
        try {
            ObjectOutputStream out = new ObjectOutputStream(os);
            out.writeObject(o);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    /**
     * 512 is only the starting capacity; larger objects make the buffer grow.
     */
    public static byte[] serialize(Serializable o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        serializeToStream(o, baos);
        return baos.toByteArray();
    }

    public static <T> T deserialize(InputStream is) {
        org.jsoup.helper.Validate.isTrue(is != null, "The InputStream must not be null");
        try {
            ObjectInputStream in = new ObjectInputStream(is);
            // The cast is unchecked, so a wrong T only fails later, at the caller's assignment.
            @SuppressWarnings("unchecked") T obj = (T) in.readObject();
            return obj;
        } catch (ClassNotFoundException | IOException e) {
            throw new TransportException(e);
        }
    }
}
