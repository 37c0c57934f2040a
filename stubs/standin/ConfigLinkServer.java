/*
 * Stand-in for the web host of the login config links (http(s)://<host>/l/<code>, see the link login
 * screen ui/login/DeepLinkFragment), which can't be had here. A JDK HttpServer on loopback that keeps one
 * JSON config a code (keys host, port, uid, pass, mode, adminPassword, remoteControl, bleid) and answers
 * GET /l/<code> with it, 404 for a code it doesn't hold.
 * The app fetches the link's own address, so it reaches this server as an HTTP proxy: the JVM's
 * http.proxyHost=127.0.0.1 and http.proxyPort=its port (http links only; the absolute request targets a
 * proxy gets are answered by path).
 *
 * Run:  java stubs/standin/ConfigLinkServer.java PORT DIR   (DIR/<code>.json is the config of <code>)
 * Tests create it in-process with port 0 (a free port) and put() the configs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigLinkServer {
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** port 0 takes a free port. */
    public ConfigLinkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/l/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String config = configs.get(exchange.getRequestURI().getPath().substring("/l/".length()));
                byte[] body = config == null ? new byte[0] : config.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(config == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    /** Keeps the JSON config served for the link code. */
    public ConfigLinkServer put(String code, String json) {
        configs.put(code, json);
        return this;
    }

    public ConfigLinkServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ConfigLinkServer server = new ConfigLinkServer(Integer.parseInt(args[0]));
        File[] files = new File(args[1]).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".json")) {
                String code = file.getName().substring(0, file.getName().length() - ".json".length());
                server.put(code, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                System.out.println("serving /l/" + code);
            }
        }
        server.start();
        System.out.println("config link stand-in on 127.0.0.1:" + server.getPort());
    }
}
