/*
 * Collects named values of several types plus optional fixed fields, and serializes them into one
 * tagged binary record. Each put or set call stores into its own lazily created map or field and
 * returns this for chaining; nothing is encoded until toBytes. Optional fields use sentinels to
 * mean not set: Byte.MAX_VALUE for battery, -1 for accuracy, and null for objects. Those exact
 * values are therefore never emitted.
 */
package com.jalberix.wiatag.core.lbs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SettingsWriter {
    /**
     * Each map is created on the first put, so a type with no entries writes nothing. Putting the
     * same key again replaces its value.
     */
    private Map<String, String> strings;
    private Map<String, byte[]> byteArrays;
    private Map<String, Integer> ints;
    private Map<String, Float> floats;
    private Map<String, Long> longs;
    private Map<String, Double> doubles;
    private BinaryRecords records;
    private String payloadName, label;
    private byte[] payload;
    private int header;
    private GeoPoint position;
    /**
     * Byte.MAX_VALUE (127) marks the battery as unset, so a real reading of 127 is dropped by
     * toBytes.
     */
    private byte battery = Byte.MAX_VALUE;
    /**
     * -1 marks accuracy as unset, and toBytes compares against it exactly.
     */
    private float accuracy = -1;
    private boolean flagSet;
    private String name;

    public SettingsWriter putString(String key, String string) {
        if (strings == null) {
            strings = new HashMap<>();
        }
        strings.put(key, string);
        return this;
    }

    public SettingsWriter putBytes(String key, byte[] bytes) {
        if (byteArrays == null) {
            byteArrays = new HashMap<>();
        }
        byteArrays.put(key, bytes);
        return this;
    }

    public SettingsWriter putInt(String key, int integer) {
        if (ints == null) {
            ints = new HashMap<>();
        }
        ints.put(key, integer);
        return this;
    }

    public SettingsWriter putFloat(String key, float singleFloat) {
        if (floats == null) {
            floats = new HashMap<>();
        }
        floats.put(key, singleFloat);
        return this;
    }

    public SettingsWriter putLong(String key, long value) {
        if (longs == null) {
            longs = new HashMap<>();
        }
        longs.put(key, value);
        return this;
    }

    public SettingsWriter putDouble(String key, double value) {
        if (doubles == null) {
            doubles = new HashMap<>();
        }
        doubles.put(key, value);
        return this;
    }

    public SettingsWriter setHeader(int header) {
        this.header = header;
        return this;
    }

    public SettingsWriter setPosition(GeoPoint point) {
        this.position = point;
        return this;
    }

    /**
     * The payload is written only when both the name and the bytes are non-null.
     */
    public SettingsWriter setPayload(String name, byte[] payload) {
        this.payloadName = name;
        this.payload = payload;
        return this;
    }

    public SettingsWriter setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public SettingsWriter enableFlag() {
        this.flagSet = true;
        return this;
    }

    public SettingsWriter setBattery(byte battery) {
        this.battery = battery;
        return this;
    }

    public SettingsWriter setLabel(String label) {
        this.label = label;
        return this;
    }

    public SettingsWriter setRecords(BinaryRecords records) {
        this.records = records;
        return this;
    }

    /**
     * Output starts with tag 10 and the header as a 4-byte big-endian int. Every entry then begins
     * with a one-byte type tag, names and strings end in a zero byte, and numbers use ByteBuffer's
     * big-endian order. For example, header 0 with putInt("a", 5) gives 10, 0 0 0 0, 3, 'a', 0, 0
     * 0 0 5, twelve bytes in all.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(10);
            buffer.write(ByteBuffer.allocate(4).putInt(header).array());
            if (strings != null) {
                // Entries within a map follow HashMap iteration order, which is unspecified, so a
                // reader must go by tags and keys rather than position. getBytes uses the platform
                // default charset.
                for (String key: strings.keySet()) {
                    buffer.write(1);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(strings.get(key).getBytes());
                    buffer.write(0);
                }
            }
            if (byteArrays != null) {
                for (String key: byteArrays.keySet()) {
                    byte[] bytes = byteArrays.get(key);
                    // Byte arrays carry a 4-byte length before the data, since the data may
                    // contain zero bytes.
                    buffer.write(2);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
                    buffer.write(bytes);
                }
            }
            if (ints != null) {
                for (String key: ints.keySet()) {
                    buffer.write(3);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(ByteBuffer.allocate(4).putInt(ints.get(key)).array());
                }
            }
            if (floats != null) {
                for (String key: floats.keySet()) {
                    buffer.write(4);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(ByteBuffer.allocate(4).putFloat(floats.get(key)).array());
                }
            }
            if (longs != null) {
                for (String key: longs.keySet()) {
                    buffer.write(5);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(ByteBuffer.allocate(8).putLong(longs.get(key)).array());
                }
            }
            if (doubles != null) {
                for (String key: doubles.keySet()) {
                    buffer.write(6);
                    buffer.write(key.getBytes());
                    buffer.write(0);
                    buffer.write(ByteBuffer.allocate(8).putDouble(doubles.get(key)).array());
                }
            }
            if (position != null) {
                // Tag 11 is followed directly by the 29-byte GeoPoint record, with no name.
                buffer.write(11);
                buffer.write(position.toBytes());
            }
            if (name != null) {
                buffer.write(12);
                buffer.write(name.getBytes());
                buffer.write(0);
            }
            if (payloadName != null && payload != null) {
                buffer.write(13);
                buffer.write(payloadName.getBytes());
                buffer.write(0);
                buffer.write(ByteBuffer.allocate(4).putInt(payload.length).array());
                buffer.write(payload);
            }
            if (accuracy != -1) {
                buffer.write(14);
                buffer.write(ByteBuffer.allocate(4).putFloat(accuracy).array());
            }
            if (flagSet) {
                // Tag 15 carries the flag by itself, with no value bytes.
                buffer.write(15);
            }
            if (battery != Byte.MAX_VALUE) {
                buffer.write(16);
                // Writes only the low 8 bits of the battery value.
                buffer.write(battery);
            }
            if (label != null) {
                buffer.write(17);
                buffer.write(label.getBytes());
                buffer.write(0);
            }
            if (records != null) {
                buffer.write(18);
                buffer.write(records.serialize());
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
