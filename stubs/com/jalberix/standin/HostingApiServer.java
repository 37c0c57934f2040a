/*
 * Stand-in for the hosting platform's HTTP API, which can't be had here. It answers the form POSTs (svc, sid,
 * params) that the app's API client in util/ sends from the account login, unit list and unit creation
 * screens, on any path. A JDK HttpServer on loopback that keeps users, sessions, one hardware type and units
 * in memory:
 *  - token/login {"token"}: a session ("eid", "user", "hw_gw_ip" = the tracking server's host) for a token it
 *    knows; error 7 for a token of a blocked user, 8 for an unknown token, 4 without a token.
 *  - core/search_items: the session user's units whose hardware type name (or own name, for sys_name) matches
 *    propValueMask, sorted by name ("id", "nm", "uid", "psw", "ph", "hw").
 *  - core/get_hw_types: the hardware type when filterValue names it ("id", "name", "tp" = the tracking
 *    server's port).
 *  - core/create_unit, unit/update_device_type (error 1002 on a unique id that another unit of the type has),
 *    unit/update_access_password, unit/update_phone (error 1002 on a phone that another unit has),
 *    item/delete_item; core/batch runs a list of these and answers with the list of their answers.
 * Other errors, as {"error": n}: 1 unknown session, 4 bad input, 6 unknown item, 7 access denied.
 *
 * Run: main(port, trackerHost:trackerPort, hardwareTypeName, user:token...). Tests construct it (port 0 takes
 * a free port), add users and units, start() it and point the app's hosting.api.url at getUrl().
 */
package com.jalberix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class HostingApiServer {

    public static class Unit {
        final long id;
        final long creatorId;
        String name;
        long hwTypeId;
        String uid = "";
        String password = "";
        String phone = "";

        Unit(long id, long creatorId, String name) {
            this.id = id;
            this.creatorId = creatorId;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getUid() {
            return uid;
        }

        public String getPassword() {
            return password;
        }

        public String getPhone() {
            return phone;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("nm", name);
            json.addProperty("cls", 2);
            json.addProperty("hw", hwTypeId);
            json.addProperty("uid", uid);
            json.addProperty("psw", password);
            json.addProperty("ph", phone);
            return json;
        }
    }

    private static class User {
        final long id;
        final String name;
        boolean blocked;

        User(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final HttpServer server;
    private final String hwTypeName;
    private final String trackerHost;
    private final int trackerPort;
    private final long hwTypeId = 1;
    private long nextId = 100;
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Long, Unit> units = new LinkedHashMap<>();

    public HostingApiServer(int port, String trackerHost, int trackerPort, String hwTypeName) throws IOException {
        this.trackerHost = trackerHost;
        this.trackerPort = trackerPort;
        this.hwTypeName = hwTypeName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address that the app's client posts to. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** A user whose account token the stand-in knows. A user may hold several tokens. */
    public synchronized void addUser(String name, String token) {
        User user = usersByName.get(name);
        if (user == null) {
            user = new User(nextId++, name);
            usersByName.put(name, user);
        }
        usersByToken.put(token, user);
    }

    /** The user's tokens are refused from now on (access denied). */
    public synchronized void blockUser(String name) {
        usersByName.get(name).blocked = true;
    }

    /** A unit of the stand-in's hardware type, created by the user. */
    public synchronized Unit addUnit(String userName, String name, String uid, String password) {
        Unit unit = new Unit(nextId++, usersByName.get(userName).id, name);
        unit.hwTypeId = hwTypeId;
        unit.uid = uid;
        unit.password = password;
        units.put(unit.id, unit);
        return unit;
    }

    /** The unit with this unique id, or null. */
    public synchronized Unit findUnit(String uid) {
        for (Unit unit : units.values()) {
            if (unit.uid.equals(uid)) {
                return unit;
            }
        }
        return null;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonElement reply;
            synchronized (this) {
                reply = call(form.get("svc"), form.get("sid"), form.get("params"));
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        } finally {
            exchange.close();
        }
    }

    private JsonElement call(String svc, String sid, String paramsText) {
        JsonElement params;
        try {
            params = paramsText == null ? new JsonObject() : JsonParser.parseString(paramsText);
        } catch (RuntimeException e) {
            return error(4);
        }
        if ("token/login".equals(svc)) {
            return login(params);
        }
        User user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            return error(1);
        }
        if ("core/batch".equals(svc)) {
            if (!params.isJsonArray()) {
                return error(4);
            }
            JsonArray replies = new JsonArray();
            for (JsonElement call : params.getAsJsonArray()) {
                if (!call.isJsonObject() || !call.getAsJsonObject().has("svc")) {
                    replies.add(error(4));
                    continue;
                }
                JsonObject callObject = call.getAsJsonObject();
                JsonElement callParams = callObject.has("params") ? callObject.get("params") : new JsonObject();
                replies.add(run(user, callObject.get("svc").getAsString(), callParams));
            }
            return replies;
        }
        return run(user, svc, params);
    }

    private JsonElement login(JsonElement params) {
        if (!params.isJsonObject() || !params.getAsJsonObject().has("token")) {
            return error(4);
        }
        User user = usersByToken.get(params.getAsJsonObject().get("token").getAsString());
        if (user == null) {
            return error(8);
        }
        if (user.blocked) {
            return error(7);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        userJson.addProperty("nm", user.name);
        JsonObject reply = new JsonObject();
        reply.addProperty("eid", sid);
        reply.add("user", userJson);
        reply.addProperty("hw_gw_ip", trackerHost);
        return reply;
    }

    private JsonElement run(User user, String svc, JsonElement paramsElement) {
        if (!paramsElement.isJsonObject()) {
            return error(4);
        }
        JsonObject params = paramsElement.getAsJsonObject();
        try {
            switch (svc) {
                case "core/search_items":
                    return searchItems(user, params);
                case "core/get_hw_types":
                    return getHwTypes(params);
                case "core/create_unit":
                    return createUnit(user, params);
                case "unit/update_device_type":
                case "unit/update_access_password":
                case "unit/update_phone":
                case "item/delete_item":
                    return updateUnit(user, svc, params);
                default:
                    return error(4);
            }
        } catch (RuntimeException e) {
            // a missing or mistyped parameter
            return error(4);
        }
    }

    private JsonElement searchItems(User user, JsonObject params) {
        JsonObject spec = params.getAsJsonObject("spec");
        if (!"avl_unit".equals(spec.get("itemsType").getAsString())) {
            return error(4);
        }
        String propName = spec.get("propName").getAsString();
        Pattern mask = maskPattern(spec.get("propValueMask").getAsString());
        List<Unit> found = new ArrayList<>();
        for (Unit unit : units.values()) {
            String value = "rel_hw_type_name".equals(propName)
                    ? (unit.hwTypeId == hwTypeId ? hwTypeName : "")
                    : unit.name;
            if (unit.creatorId == user.id && mask.matcher(value).matches()) {
                found.add(unit);
            }
        }
        found.sort((first, second) -> first.name.compareToIgnoreCase(second.name));
        long from = params.has("from") ? params.get("from").getAsLong() : 0;
        long to = params.has("to") ? params.get("to").getAsLong() : 0;
        JsonArray items = new JsonArray();
        for (int i = (int) Math.min(from, found.size()); i < found.size() && (to == 0 || i <= to); i++) {
            items.add(found.get(i).toJson());
        }
        JsonObject reply = new JsonObject();
        reply.add("searchSpec", spec);
        reply.addProperty("dataFlags", params.has("flags") ? params.get("flags").getAsLong() : 1);
        reply.addProperty("totalItemsCount", found.size());
        reply.addProperty("indexFrom", from);
        reply.addProperty("indexTo", from + items.size());
        reply.add("items", items);
        return reply;
    }

    private JsonElement getHwTypes(JsonObject params) {
        boolean matches = true;
        if (params.has("filterType") && "name".equals(params.get("filterType").getAsString())) {
            matches = false;
            for (JsonElement name : params.getAsJsonArray("filterValue")) {
                matches |= hwTypeName.equals(name.getAsString());
            }
        }
        JsonArray reply = new JsonArray();
        if (matches) {
            JsonObject type = new JsonObject();
            type.addProperty("id", hwTypeId);
            type.addProperty("name", hwTypeName);
            type.addProperty("tp", String.valueOf(trackerPort));
            reply.add(type);
        }
        return reply;
    }

    private JsonElement createUnit(User user, JsonObject params) {
        String name = params.get("name").getAsString();
        if (params.get("creatorId").getAsLong() != user.id) {
            return error(7);
        }
        if (name.trim().isEmpty() || params.get("deviceTypeId").getAsLong() != hwTypeId) {
            return error(4);
        }
        Unit unit = new Unit(nextId++, user.id, name);
        unit.hwTypeId = hwTypeId;
        units.put(unit.id, unit);
        JsonObject reply = new JsonObject();
        reply.add("item", unit.toJson());
        reply.addProperty("flags", params.has("dataFlags") ? params.get("dataFlags").getAsLong() : 1);
        return reply;
    }

    private JsonElement updateUnit(User user, String svc, JsonObject params) {
        Unit unit = units.get(params.get("itemId").getAsLong());
        if (unit == null) {
            return error(6);
        }
        if (unit.creatorId != user.id) {
            return error(7);
        }
        JsonObject reply = new JsonObject();
        switch (svc) {
            case "unit/update_device_type": {
                long typeId = params.get("deviceTypeId").getAsLong();
                String uid = params.get("uniqueId").getAsString();
                if (typeId != hwTypeId || uid.isEmpty()) {
                    return error(4);
                }
                for (Unit other : units.values()) {
                    if (other != unit && other.hwTypeId == typeId && other.uid.equals(uid)) {
                        return error(1002);
                    }
                }
                unit.hwTypeId = typeId;
                unit.uid = uid;
                reply.addProperty("hw", typeId);
                reply.addProperty("uid", uid);
                break;
            }
            case "unit/update_access_password":
                unit.password = params.get("accessPassword").getAsString();
                reply.addProperty("psw", unit.password);
                break;
            case "unit/update_phone": {
                String phone = params.get("phoneNumber").getAsString();
                for (Unit other : units.values()) {
                    if (other != unit && !phone.isEmpty() && other.phone.equals(phone)) {
                        return error(1002);
                    }
                }
                unit.phone = phone;
                reply.addProperty("ph", phone);
                break;
            }
            default:
                units.remove(unit.id);
                break;
        }
        return reply;
    }

    private static JsonObject error(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        return reply;
    }

    /** A mask with '*' for any run of characters, compared without regard to case. */
    private static Pattern maskPattern(String mask) {
        StringBuilder regex = new StringBuilder();
        String[] parts = mask.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: HostingApiServer <port> <tracker-host>:<tracker-port> <hardware-type-name> [<user>:<token>...]");
            System.exit(2);
        }
        String tracker = args[1];
        int colon = tracker.lastIndexOf(':');
        HostingApiServer server = new HostingApiServer(Integer.parseInt(args[0]), tracker.substring(0, colon),
                Integer.parseInt(tracker.substring(colon + 1)), args[2]);
        for (int i = 3; i < args.length; i++) {
            int separator = args[i].indexOf(':');
            server.addUser(args[i].substring(0, separator), args[i].substring(separator + 1));
        }
        server.start();
        System.out.println("Hosting API stand-in at " + server.getUrl());
    }
}
