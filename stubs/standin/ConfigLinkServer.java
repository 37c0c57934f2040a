/*
 * Stand-in for the web host of the login config links (http(s)://<host>/l/<code>, see the link login
 * screen ui/login/DeepLinkController), which can't be had here. A JDK HttpServer on loopback that keeps one
 * JSON config a code (keys host, port, uid, pass, mode, adminPassword, remoteControl, bleid) and answers
 * GET /l/<code> with it, 404 for a code it doesn't hold.
 * The app fetches the link's own address, so it reaches this server as a proxy: over https, the JVM's
 * https.proxyHost=127.0.0.1 and https.proxyPort=getHttpsProxyPort() (a CONNECT tunnel into TLS with a
 * certificate for wiatag.com and *.wiatag.com that keytool makes at start; a client trusts it through
 * trustingSocketFactory()); over plain http, http.proxyHost=127.0.0.1 and http.proxyPort=getPort() (the
 * absolute request targets a proxy gets are answered by path). getFetched() lists each fetch as
 * "https /l/<code>" or "http /l/<code>".
 *
 * Run:  java stubs/standin/ConfigLinkServer.java PORT DIR   (DIR/<code>.json is the config of <code>)
 * Tests create it in-process with port 0 (a free port) and put() the configs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class ConfigLinkServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final List<String> fetched = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final ServerSocket httpsProxy;
    private final KeyStore keys;

    /** port 0 takes a free port; the https proxy always takes a free one. */
    public ConfigLinkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/l/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A plain proxy request names the whole address; one through the tunnel only the path.
                fetched.add((exchange.getRequestURI().getScheme() == null ? "https " : "http ") + exchange.getRequestURI().getPath());
                String config = configs.get(exchange.getRequestURI().getPath().substring("/l/".length()));
                byte[] body = config == null ? new byte[0] : config.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(config == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        httpsProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        keys = makeKeys();
    }

    /** A key and self-signed certificate for the link hosts, made by the JDK's keytool. */
    private static KeyStore makeKeys() throws IOException {
        File file = File.createTempFile("config-link", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=wiatag.com",
                    "-ext", "SAN=dns:wiatag.com,dns:*.wiatag.com", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    /** Socket factory of a client that trusts this stand-in's certificate (as a device with it installed). */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException, IOException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("host", keys.getCertificate("host"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * One CONNECT: answered, then TLS with this stand-in's key, the plain requests inside passed to the HTTP
     * server. False for anything else.
     */
    private boolean tunnel(Socket client) throws IOException, GeneralSecurityException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return false;
            head.write(b);
        }
        if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) return false;
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(client, "localhost", client.getPort(), true);
        secure.setUseClientMode(false);
        Socket plain = new Socket(InetAddress.getLoopbackAddress(), getPort());
        pipe(plain, secure);
        pipe(secure, plain);
        return true;
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private static void pipe(final Socket from, final Socket to) {
        Thread copy = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ignored) {
                    // the other side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "config-link-pipe");
        copy.setDaemon(true);
        copy.start();
    }

    /** Keeps the JSON config served for the link code. */
    public ConfigLinkServer put(String code, String json) {
        configs.put(code, json);
        return this;
    }

    public ConfigLinkServer start() {
        server.start();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!httpsProxy.isClosed()) {
                    Socket client = null;
                    try {
                        client = httpsProxy.accept();
                        if (!tunnel(client)) client.close();
                    } catch (IOException | GeneralSecurityException e) {
                        if (!httpsProxy.isClosed()) e.printStackTrace();
                        try {
                            if (client != null) client.close();
                        } catch (IOException ignored) {
                            // already closed
                        }
                    }
                }
            }
        }, "config-link-https-proxy");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getHttpsProxyPort() {
        return httpsProxy.getLocalPort();
    }

    /** Each fetch of a link so far, e.g. "https /l/abc". */
    public List<String> getFetched() {
        return fetched;
    }

    public void close() {
        server.stop(0);
        try {
            httpsProxy.close();
        } catch (IOException ignored) {
            // already closed
        }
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
        System.out.println("config link stand-in on 127.0.0.1:" + server.getPort() + ", https proxy on 127.0.0.1:" + server.getHttpsProxyPort());
    }
}
