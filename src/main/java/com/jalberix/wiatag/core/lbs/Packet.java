/*
 * Models the wire packet. Nested builders turn credentials, strings and payloads into a body, and
 * buildHeader makes a 6-byte header holding the length, a random id and the type with bit 16 set.
 * Each builder hands its id, type, header and body to the Packet constructor, so build() must fill
 * header and body first. Size, sequence and result are set only through setters, and getResultCode
 * and describe read type and result to classify a reply. Each build() returns null if encoding or
 * compression throws.
 */
package com.jalberix.wiatag.core.lbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

public class Packet {

    /**
     * Takes the builder's fields as they are: id and type are what buildHeader last stored, and
     * header and body are the arrays the builder just filled.
     */
    public Packet(PacketBuilderBase builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.header = builder.header;
        this.body = builder.body;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Outcome classes for a reply. getResultCode maps type and result pairs onto them and returns
     * null for any pair it does not list.
     */
    public enum PacketResult {
        Success,
        ErrorNoSuchUnit,
        ErrorIncorrectPassword,
        ErrorNoAuthSession,
        ErrorInvalidPacket
    }

    private int size;
    private int sequence;
    /**
     * Reply code read together with type: for types 4 and 5 it is a count of registered batch
     * messages, otherwise a status code.
     */
    private byte result;
    /**
     * Random id chosen in buildHeader; the header carries the same byte.
     */
    private byte id;
    /**
     * Type as passed to buildHeader, without the 16 bit the header byte carries; for example 3 is
     * stored here while the header holds 19.
     */
    private byte type;

    /**
     * Six bytes when made by a builder. It is public and assigned by reference, so changing the
     * array changes the packet.
     */
    public byte[] header;
    public byte[] body;

    /**
     * Type 0 and types 4 and 5 count as success whatever result holds. For types 1, 2, 3 and 7
     * only the listed codes map: type 2 with result 3 gives ErrorNoAuthSession, while type 2 with
     * result 1 breaks out of the switch and returns null.
     */
    public PacketResult getResultCode() {
        switch (type) {
            case 0: {
                return PacketResult.Success;
            }
            case 1: {
                switch (result) {
                    case 0: {
                        return PacketResult.Success;
                    }
                    case 1: {
                        return PacketResult.ErrorNoSuchUnit;
                    }
                    case 2: {
                        return PacketResult.ErrorIncorrectPassword;
                    }
                }
                break;
            }
            case 2: {
                switch (result) {
                    case 0: {
                        return PacketResult.Success;
                    }
                    case 3: {
                        return PacketResult.ErrorNoAuthSession;
                    }
                    case 4: {
                        return PacketResult.ErrorInvalidPacket;
                    }
                }
                break;
            }
            case 3: {
                switch (result) {
                    case 0: {
                        return PacketResult.Success;
                    }
                    case 1: {
                        return PacketResult.ErrorNoSuchUnit;
                    }
                    case 2: {
                        return PacketResult.ErrorIncorrectPassword;
                    }
                    case 4: {
                        return PacketResult.ErrorInvalidPacket;
                    }
                }
                break;
            }
            // Types 4 and 5 carry a count in result rather than a status, so any value counts as
            // success.
            case 4:
            case 5: {
                return PacketResult.Success; // "registered batch messages number"
            }
            case 6: {
                switch (result) {
                    case 0: {
                        return PacketResult.Success;
                    }
                    case 1: {
                        return PacketResult.ErrorNoSuchUnit;
                    }
                    case 2: {
                        return PacketResult.ErrorIncorrectPassword;
                    }
                    case 4: {
                        return PacketResult.ErrorInvalidPacket;
                    }
                }
            }
            case 7: {
                switch (result) {
                    case 0: {
                        return PacketResult.Success;
                    }
                    case 1: {
                        return PacketResult.ErrorNoSuchUnit;
                    }
                    case 2: {
                        return PacketResult.ErrorIncorrectPassword;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a readable label. Auth replies of type 1 and 7 share the same strings, types 4 and 5
     * show result as a count, and type 0 shows getSize(). Any other type, such as 6, gives
     * "unknown packet type" followed by the number.
     */
    public String describe() {
        switch (type) {
            case 1: {
                switch (result) {
                    case 0: {
                        return "auth_success";
                    }
                    case 1: {
                        return "auth_no_unit";
                    }
                    case 2: {
                        return "auth_incorrect_password";
                    }
                }
                return "unknown auth packet result";
            }
            case 7: {
                switch (result) {
                    case 0: {
                        return "auth_success";
                    }
                    case 1: {
                        return "auth_no_unit";
                    }
                    case 2: {
                        return "auth_incorrect_password";
                    }
                }
                return "unknown auth packet result";
            }
            case 2: {
                switch (result) {
                    case 0: {
                        return "data_success";
                    }
                    case 3: {
                        return "data_no_session";
                    }
                    case 4: {
                        return "data_invalid_packet";
                    }
                }
                return "unknown data packet result";
            }
            case 3: {
                switch (result) {
                    case 0: {
                        return "auth_data_success";
                    }
                    case 1: {
                        return "auth_data_no_unit";
                    }
                    case 2: {
                        return "auth_data_incorrect_password";
                    }
                    case 4: {
                        return "auth_data_invalid_packet";
                    }
                }
                return "unknown auth_data packet result";
            }
            case 4:
            case 5: {
                return "registered batch messages number is " + result;
            }
            case 0:{
                return "size is " +getSize();
            }
        }
        return "unknown packet type " + type;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public byte getId() {
        return id;
    }

    public byte getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public byte getResult() {
        return result;
    }

    /**
     * Turns each byte into two uppercase hex digits. Masking with 0xFF maps negative bytes into
     * 128 to 255: byte -85 becomes 171, giving 'A' from 171>>>4 = 10 and 'B' from 171 & 0x0F = 11.
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public String toString() {
        // A body over 1024 bytes is shown by its length only, so a large body yields a short line
        // instead of twice its length in hex digits.
        return "Packet{" +
                "id=" + id +
                ", type=" + type +
                ", header=" + toHex(header) +
                ", body=" + (body.length > 1024 ? "body length is " +body.length : toHex(body)) +
                ", size=" + size +
                ", result=" + result +
                '}';
    }


    /**
     * State shared by all builders. A subclass fills body itself and header through buildHeader,
     * then passes itself to the Packet constructor.
     */
    private static abstract class PacketBuilderBase {
        protected byte id;
        protected byte type;
        protected byte[] header;
        protected byte[] body;

        /**
         * Header layout is a 4-byte length, then the id byte, then the type byte, in ByteBuffer's
         * default big-endian order. The length counts the body plus the id and type bytes, so a
         * 10-byte body gives 12.
         */
        protected byte[] buildHeader(byte type, int bodyLength) {
            ByteBuffer headerBuffer = ByteBuffer.allocate(6);
            int length = bodyLength + 2;
            headerBuffer.putInt(length);

            // nextInt(255) yields 0 to 254, so the byte 0xFF is never chosen. Each call uses a
            // fresh Random.
            final byte id = (byte) new Random().nextInt(255);
            headerBuffer.put(id);
            // Bit 16 is set only on the wire byte: for type 3 the byte sent is 19, while the type
            // field keeps 3.
            headerBuffer.put((byte) (type | 16));
            // Recording id and type here is what lets the Packet constructor pick them up, so
            // build() must call buildHeader before new Packet(this).
            this.id = id;
            this.type = type;
            return headerBuffer.array();
        }
    }

    /**
     * Builds a type 3 packet whose body is unitId, a zero byte, command, a zero byte and then the
     * raw payload. setStrings and setPayload must both be called before build().
     */
    public static class DataPacketBuilder extends PacketBuilderBase {
        private String unitId;
        private String command;
        private byte[] data;

        public DataPacketBuilder setStrings(String unitId, String command) {
            this.unitId = unitId;
            this.command = command;
            return this;
        }

        public DataPacketBuilder setPayload(byte[] data) {
            this.data = data;
            return this;
        }

        public Packet build() {
            ByteBuffer bodybuffer = null;
            try {
                byte[] idb = unitId.getBytes("UTF-8");
                byte[] cb = command.getBytes("UTF-8");

                // The extra 2 bytes are the zero terminators. With unitId "ab", command "c" and a
                // 4-byte payload the body is 2 + 1 + 2 + 4 = 9 bytes, and the header length is 11.
                bodybuffer = ByteBuffer.allocate(idb.length + cb.length + 2 + data.length);
                bodybuffer.put(idb).put((byte) 0).put(cb).put((byte) 0);
                bodybuffer.put(data);

                // The buffer is sized exactly to what is written, so capacity() is the body
                // length.
                header = buildHeader((byte) 3, bodybuffer.capacity());
                body = bodybuffer.array();
                return new Packet(this);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a type 5 packet: appendAll joins the records and build() deflates the result into the
     * body.
     */
    public static class CompressedPacketBuilder extends PacketBuilderBase {
        private byte[] data;

        public CompressedPacketBuilder() {
        }

        public CompressedPacketBuilder appendAll(List<byte[]> bytes) {
            // At most 255 records are accepted; 256 or more throw IllegalArgumentException before
            // anything is stored.
            if (bytes.size() > 255) throw new IllegalArgumentException();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < bytes.size(); ++i) {
                    // Records are joined back to back with no separator or count, so the body
                    // holds only their concatenation.
                    baos.write(bytes.get(i));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Replaces any data from an earlier appendAll call rather than adding to it.
            data = baos.toByteArray();
            return this;
        }


        public Packet build() {
            try {
                // data is overwritten with its compressed form, so a second build() call
                // compresses the already compressed bytes.
                data = Compressor.compress(data);
                // The header length is that of the compressed bytes, not of the joined records.
                header = buildHeader((byte) 5, data.length);
                body = data;
                return new Packet(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a login packet whose body is login, a zero byte, password and a zero byte. The type
     * is 7 after setReauth(true) and 1 otherwise.
     */
    public static class AuthPacketBuilder extends PacketBuilderBase {
        private String login;
        private String password;
        private boolean isAuthRepeated = false;

        public AuthPacketBuilder setCredentials(String login, String password) {
            this.login = login;
            this.password = password;
            return this;
        }

        public AuthPacketBuilder setReauth(boolean isAuthRepeated) {
            this.isAuthRepeated = isAuthRepeated;
            return this;
        }

        public Packet build() {
            ByteBuffer bufferb = null;
            try {
                byte[] login = this.login.getBytes("UTF-8");
                byte[] passw = password.getBytes("UTF-8");
                // Example: login "ab" and password "xyz" give 2 + 3 + 2 = 7 body bytes and a
                // header length of 9.
                bufferb = ByteBuffer.allocate(login.length + passw.length + 2);
                bufferb.put(login).put((byte) 0).put(passw).put((byte) 0);

                header = buildHeader(isAuthRepeated ? (byte) 7 : (byte) 1, bufferb.capacity());
                body = bufferb.array();
                return new Packet(this);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a type 6 packet from the unit id and password given at construction, plus an optional
     * login, a password hash and a flag byte. setAuthFlags and setSessionFlags edit the same flags
     * field, so their effects add up in call order.
     */
    public static class RemoteControlPacketBuilder extends PacketBuilderBase {
        private final String unitId;
        private final String password;
        /**
         * Stays empty unless a flag setter gets hasCredentials true; build() and computeCrc still
         * write a zero terminator after it.
         */
        private String login = "";
        private String passwordHash = "";
        /**
         * Starts as 6, with the values 2 and 4 set.
         */
        private byte flags = 0b0000110;

        public RemoteControlPacketBuilder(String unitId, String password) {
            super();
            this.unitId = unitId;
            this.password = password;
        }

        /**
         * With credentials it stores them, clears value 4 and sets 8, 16, 32 and 64; without them
         * it sets 4. From 6 with credentials: 6 & 123 = 2 and 2 | 120 = 122, then the final clear
         * of 32 gives 90, or 74 if the hash also matches the channel id. socketChannelId is used
         * only for that comparison.
         */
        public RemoteControlPacketBuilder setAuthFlags(boolean hasCredentials, String login, String passwordHash, String socketChannelId) {
            if (hasCredentials) {
                this.login = login;
                this.passwordHash = passwordHash;
                this.flags &= 0b1111011;
                this.flags |= 0b1111000;
            } else {
                this.flags |= 0b0000100;
            }
            // Value 16 is cleared when the stored hash equals the channel id, or equals "no_id"
            // for a null id. Without credentials the hash compared is whatever the field already
            // holds.
            if (this.passwordHash.equals(defaultId(socketChannelId))) {
                this.flags &= 0b1101111;
            }
            // Наконец очищаем бит 5.
            flags &= 0b1011111;
            return this;
        }

        /**
         * Works like setAuthFlags but on value 2 instead of 4. With credentials from 6: 6 & 125 =
         * 4 and 4 | 120 = 124, and the final clear of 32 leaves 92.
         */
        public RemoteControlPacketBuilder setSessionFlags(boolean hasCredentials, String login, String passwordHash, String socketChannelId) {
            if (hasCredentials) {
                this.login = login;
                this.passwordHash = passwordHash;
                this.flags &= 0b1111101;
                this.flags |= 0b1111000;
            } else {
                this.flags |= 0b0000010;
            }
            if (this.passwordHash.equals(defaultId(socketChannelId))) {
                this.flags &= 0b1101111;
            }
            // Наконец очищаем бит 5.
            flags &= 0b1011111;
            return this;
        }

        /**
         * Replaces a null id with "no_id", the value the flag setters then compare with the
         * password hash.
         */
        public static String defaultId(String id) {
            if (id == null) {
                return "no_id";
            } else {
                return id;
            }
        }

        /**
         * Checksums login, a zero byte, the password hash, a zero byte and the flag byte, using
         * the flags as they stand at call time. Returns 0 if encoding fails.
         */
        public int computeCrc() {
            byte[] login = null;
            byte[] passw = null;
            try {
                login = this.login.getBytes("UTF-8");
                passw = this.passwordHash.getBytes("UTF-8");
                ByteBuffer bufferb = ByteBuffer.allocate(login.length + passw.length + 3); // Extra 3 for 2 null-terms and flag byte
                bufferb.put(login).put((byte) 0).put(passw).put((byte) 0);
                bufferb.put(this.flags);
                return CrcCalculator.calculate(bufferb.array());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return 0;
        }

        public Packet build() {
            byte[] idb = null;
            byte[] passw = null;
            byte[] login = null;
            byte[] loginHash = null;
            ByteBuffer bufferb = null;
            try {
                idb = unitId.getBytes("UTF-8");
                passw = password.getBytes("UTF-8");
                login = this.login.getBytes("UTF-8");
                loginHash = this.passwordHash.getBytes("UTF-8");
                // There are four zero terminators and the flag byte: two terminators in the 2, and
                // two more plus the flag in the 3. Example: unitId "u1", password "pw", login "ab"
                // and hash "cd" give 2 + 2 + 2 + 2 + 2 + 3 = 13 bytes.
                bufferb = ByteBuffer.allocate(idb.length + passw.length + 2 + login.length + loginHash.length + 3); // Extra 3 for 2 null-terms and flag byte
                bufferb.put(idb).put((byte) 0).put(passw).put((byte) 0);
                bufferb.put(login).put((byte) 0).put(loginHash).put((byte) 0);
                // The flag byte ends the body, just as it ends the bytes computeCrc checksums.
                bufferb.put(this.flags);
                header = buildHeader((byte) 6, bufferb.capacity());
                body = bufferb.array();
                return new Packet(this);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
