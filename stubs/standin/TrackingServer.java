/*
 * Stand-in for the tracking server that the app sends its positions, messages and black box to
 * (host and port from the settings server_host / server_port). The real server can't be had here;
 * this one speaks the binary TCP protocol exactly as the app's core.lbs classes frame and parse it,
 * on loopback only, with plain java.net and no other dependency.
 *
 * Run:  java stubs/standin/TrackingServer.java PORT UNIT:PASSWORD [UNIT:PASSWORD ...]
 * It prints each record it receives; a line "UNIT TEXT" typed on its input pushes TEXT as a command
 * to the open connections of UNIT. The app keeps no connection open: a command that reaches none is
 * held and sent on the unit's next login (type 1 or 7, as the app's command check TcpService sends),
 * before the reply that ends that exchange. Tests create it in-process with port 0 (a free port).
 *
 * Protocol. Request: uint32 length (body + 2), uint8 id, uint8 (type | 0x10), body.
 *   1 auth / 7 auth with CRC: unit\0password\0            reply id,result (7: id,result,uint16 crc)
 *   3 one record:             unit\0password\0 record      reply id,result
 *   5 batch (after auth 1/7 on the same connection): zlib of records one after another
 *                                                          reply id,count of records taken
 *   6 remote control state:   unit\0password\0login\0hash\0flags   reply id,result
 * Results: 0 ok, 1 no such unit, 2 wrong password, 4 invalid packet. Command: 0xFF text 0x00.
 * The CRC of type 7 is CRC-16/CCITT (0x1021, start 0xFFFF) over login\0hash\0flags of the unit's
 * last remote control state, 0 when it sent none.
 * Record: 0x0A int32 seconds, then tagged fields: 0x01 text, 0x02 binary, 0x03 int32, 0x04 float,
 * 0x05 int64, 0x06 double parameter (name\0 then the value; text value\0, binary int32 length and
 * bytes), 0x0B position (3 doubles, int16 speed, int16 course, uint8 accuracy level), 0x0C name\0,
 * 0x0D image (name\0, int32 length, bytes), 0x0E float accuracy, 0x0F alarm, 0x10 uint8 battery,
 * 0x11 label\0 (location provider), 0x12 cells (uint8 count, uint8 mask, count x ints per mask bit).
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class TrackingServer implements Closeable {

    /** One decoded record, as the app sent it. Absent fields stay null (or false, or empty). */
    public static final class Record {
        public String unitId;
        /** Packet type it came in: 3 single record, 5 batch. */
        public int packetType;
        public int time;
        /**
         * The fix. The app puts the longitude into the first double and the latitude into the
         * second (ServerReporter.buildTrackPacket), and this reads them in that order.
         */
        public Double longitude, latitude, altitude;
        public Integer speed, course, accuracyLevel;
        public Float accuracy;
        public boolean alarm;
        public Integer battery;
        public String name, label;
        public String imageName;
        public byte[] image;
        /** Parameters by name: String, byte[], Integer, Float, Long or Double. */
        public final Map<String, Object> params = new LinkedHashMap<>();
        public Integer cellMask;
        /** One int array per cell, the fields in wire order. */
        public final List<int[]> cells = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("unit=" + unitId + " type=" + packetType + " time=" + time);
            if (latitude != null) {
                s.append(" lat=").append(latitude).append(" lon=").append(longitude).append(" alt=").append(altitude)
                        .append(" speed=").append(speed).append(" course=").append(course).append(" level=").append(accuracyLevel);
            }
            if (accuracy != null) s.append(" accuracy=").append(accuracy);
            if (alarm) s.append(" alarm");
            if (battery != null) s.append(" battery=").append(battery);
            if (name != null) s.append(" name=").append(name);
            if (label != null) s.append(" label=").append(label);
            if (imageName != null) s.append(" image=").append(imageName).append(" (").append(image.length).append(" bytes)");
            for (Map.Entry<String, Object> p : params.entrySet()) {
                Object v = p.getValue();
                s.append(' ').append(p.getKey()).append('=').append(v instanceof byte[] ? "(" + ((byte[]) v).length + " bytes)" : v);
            }
            if (cellMask != null) s.append(" cells=").append(cells.size());
            return s.toString();
        }
    }

    /** The last remote control state (type 6) a unit sent. */
    public static final class RemoteState {
        public String login, hash;
        public int flags;
        public int crc;
    }

    private final int requestedPort;
    private final Map<String, String> units;
    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    private final Map<String, RemoteState> remoteStates = new ConcurrentHashMap<>();
    private final Map<Connection, Boolean> connections = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> held = new ConcurrentHashMap<>();
    private volatile int batchLimit = 255;
    private volatile PrintStream log;
    private ServerSocket serverSocket;

    /** port 0 takes a free port; units maps unit id to password. */
    public TrackingServer(int port, Map<String, String> units) {
        this.requestedPort = port;
        this.units = new ConcurrentHashMap<>(units);
    }

    public TrackingServer start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Connection connection = new Connection(serverSocket.accept());
                        connections.put(connection, Boolean.TRUE);
                        Thread thread = new Thread(connection, "tracking-server-connection");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "tracking-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setLog(PrintStream log) {
        this.log = log;
    }

    /** At most this many records of one batch are taken (and acknowledged); 255 by default. */
    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    public List<Record> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public List<Record> getRecords(String unitId) {
        List<Record> result = new ArrayList<>();
        for (Record record : getRecords()) {
            if (record.unitId.equals(unitId)) result.add(record);
        }
        return result;
    }

    public RemoteState getRemoteState(String unitId) {
        return remoteStates.get(unitId);
    }

    /** Number of open connections authenticated as the unit. */
    public int connectionCount(String unitId) {
        int count = 0;
        for (Connection connection : connections.keySet()) {
            if (unitId.equals(connection.unitId)) count++;
        }
        return count;
    }

    /**
     * Sends the command to every open connection of the unit; returns how many it reached. With none
     * reached it is held for the unit's next login.
     */
    public int pushCommand(String unitId, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(bytes, 0, bytes.length);
        frame.write(0);
        int count = 0;
        for (Connection connection : connections.keySet()) {
            if (unitId.equals(connection.unitId) && connection.write(frame.toByteArray())) count++;
        }
        if (count == 0) {
            synchronized (held) {
                List<byte[]> waiting = held.get(unitId);
                if (waiting == null) held.put(unitId, waiting = new ArrayList<>());
                waiting.add(frame.toByteArray());
            }
        }
        return count;
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections.keySet()) {
            connection.close();
        }
    }

    private int check(String unitId, String password) {
        String known = units.get(unitId);
        if (known == null) return 1;
        return known.equals(password) ? 0 : 2;
    }

    private void store(List<Record> taken) {
        records.addAll(taken);
        PrintStream out = log;
        if (out != null) {
            for (Record record : taken) out.println(record);
        }
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        /** Unit this connection authenticated as (types 1, 7; 3 and 6 for their one request). */
        volatile String unitId;
        private boolean session;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    byte id = in.readByte();
                    int type = in.readUnsignedByte() & ~0x10;
                    byte[] body = new byte[length - 2];
                    in.readFully(body);
                    if (!handle(id, type, ByteBuffer.wrap(body))) break;
                }
            } catch (EOFException e) {
                // the app closed the connection
            } catch (IOException | RuntimeException e) {
                PrintStream log = TrackingServer.this.log;
                if (log != null) log.println("connection ended: " + e);
            } finally {
                close();
            }
        }

        private boolean handle(byte id, int type, ByteBuffer body) {
            switch (type) {
                case 1:
                case 7: {
                    String unit = readString(body);
                    int result = check(unit, readString(body));
                    if (result == 0) {
                        unitId = unit;
                        session = true;
                        List<byte[]> waiting;
                        synchronized (held) {
                            waiting = held.remove(unit);
                        }
                        for (int i = 0; waiting != null && i < waiting.size(); i++) write(waiting.get(i));
                    }
                    if (type == 1) return write(new byte[]{id, (byte) result});
                    RemoteState state = remoteStates.get(unit);
                    int crc = state == null ? 0 : state.crc;
                    return write(new byte[]{id, (byte) result, (byte) (crc >> 8), (byte) crc});
                }
                case 3: {
                    String unit = readString(body);
                    int result = check(unit, readString(body));
                    if (result == 0) {
                        unitId = unit;
                        List<Record> taken = new ArrayList<>();
                        try {
                            decodeRecords(body, unit, 3, Integer.MAX_VALUE, taken);
                        } catch (RuntimeException e) {
                            taken.clear();
                        }
                        if (taken.isEmpty()) {
                            result = 4;
                        } else {
                            store(taken);
                        }
                    }
                    return write(new byte[]{id, (byte) result});
                }
                case 5: {
                    // Records that decode before a faulty one are taken and counted.
                    List<Record> taken = new ArrayList<>();
                    if (session) {
                        try {
                            decodeRecords(ByteBuffer.wrap(inflate(body)), unitId, 5, batchLimit, taken);
                        } catch (RuntimeException | DataFormatException e) {
                            PrintStream log = TrackingServer.this.log;
                            if (log != null) log.println("batch decoded up to record " + taken.size() + ": " + e);
                        }
                        store(taken);
                    }
                    return write(new byte[]{id, (byte) taken.size()});
                }
                case 6: {
                    String unit = readString(body);
                    int result = check(unit, readString(body));
                    if (result == 0) {
                        int tail = body.position();
                        RemoteState state = new RemoteState();
                        state.login = readString(body);
                        state.hash = readString(body);
                        state.flags = body.get() & 0xFF;
                        byte[] covered = new byte[body.position() - tail];
                        System.arraycopy(body.array(), tail, covered, 0, covered.length);
                        state.crc = crc16(covered);
                        remoteStates.put(unit, state);
                        unitId = unit;
                        PrintStream log = TrackingServer.this.log;
                        if (log != null) log.println("unit=" + unit + " remote control flags=" + state.flags + " login=" + state.login);
                    }
                    return write(new byte[]{id, (byte) result});
                }
                default:
                    write(new byte[]{id, 4});
                    return false;
            }
        }

        synchronized boolean write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Adds records one after another to taken until the buffer ends or limit records are taken. A
     * record that does not decode throws, leaving the ones before it in taken.
     */
    static void decodeRecords(ByteBuffer b, String unitId, int packetType, int limit, List<Record> taken) {
        while (b.hasRemaining() && taken.size() < limit) {
            if (b.get() != 0x0A) throw new IllegalArgumentException("record without time");
            Record r = new Record();
            r.unitId = unitId;
            r.packetType = packetType;
            r.time = b.getInt();
            while (b.hasRemaining() && b.get(b.position()) != 0x0A) {
                int tag = b.get() & 0xFF;
                switch (tag) {
                    case 0x01: {
                        String name = readString(b);
                        r.params.put(name, readString(b));
                        break;
                    }
                    case 0x02: {
                        String name = readString(b);
                        byte[] value = new byte[b.getInt()];
                        b.get(value);
                        r.params.put(name, value);
                        break;
                    }
                    case 0x03:
                        r.params.put(readString(b), b.getInt());
                        break;
                    case 0x04:
                        r.params.put(readString(b), b.getFloat());
                        break;
                    case 0x05:
                        r.params.put(readString(b), b.getLong());
                        break;
                    case 0x06:
                        r.params.put(readString(b), b.getDouble());
                        break;
                    case 0x0B:
                        r.longitude = b.getDouble();
                        r.latitude = b.getDouble();
                        r.altitude = b.getDouble();
                        r.speed = (int) b.getShort();
                        r.course = (int) b.getShort();
                        r.accuracyLevel = b.get() & 0xFF;
                        break;
                    case 0x0C:
                        r.name = readString(b);
                        break;
                    case 0x0D:
                        r.imageName = readString(b);
                        r.image = new byte[b.getInt()];
                        b.get(r.image);
                        break;
                    case 0x0E:
                        r.accuracy = b.getFloat();
                        break;
                    case 0x0F:
                        r.alarm = true;
                        break;
                    case 0x10:
                        r.battery = b.get() & 0xFF;
                        break;
                    case 0x11:
                        r.label = readString(b);
                        break;
                    case 0x12: {
                        int count = b.get() & 0xFF;
                        r.cellMask = b.get() & 0xFF;
                        int fields = Integer.bitCount(r.cellMask);
                        for (int i = 0; i < count; i++) {
                            int[] cell = new int[fields];
                            for (int j = 0; j < fields; j++) cell[j] = b.getInt();
                            r.cells.add(cell);
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown tag " + tag);
                }
            }
            taken.add(r);
        }
    }

    private static String readString(ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) {
            // up to the terminating zero
        }
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
    }

    private static byte[] inflate(ByteBuffer body) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(body.array(), body.position(), body.remaining());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated batch");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TrackingServer PORT UNIT:PASSWORD [UNIT:PASSWORD ...]");
            System.exit(2);
        }
        Map<String, String> units = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon < 0) {
                System.err.println("unit without password: " + args[i]);
                System.exit(2);
            }
            units.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), units);
        server.setLog(System.out);
        server.start();
        System.out.println("tracking server on 127.0.0.1:" + server.getPort() + " for units " + units.keySet());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            int space = line.indexOf(' ');
            if (space > 0) {
                int reached = server.pushCommand(line.substring(0, space), line.substring(space + 1));
                System.out.println(reached > 0 ? "command sent to " + reached + " connection(s)" : "command held for the unit's next login");
            }
        }
        // input closed (for example started in the background): keep serving
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                server.close();
                return;
            }
        }
    }
}
