/*
 * The replacement backend (stubs/server) for the hosts the app calls, which cannot be had here.
 * It listens on 127.0.0.1 port 80 (HTTP) and 443 (HTTPS, key made with the JDK's keytool into
 * target/server on first start) and routes by path; stubs/server/hosts points every host at it.
 * It speaks NetworkRequest's format: the posted {"data": Base64(args JSON), "sign": md5(values
 * joined by "," + "YOUR_SIGN_KEY")} is checked (10001 on a bad sign) and answered as
 * {"data": Base64(inner JSON)}, with line breaks as the app's own Base64 has them; the address resolver takes a plain form, crash logs a multipart
 * upload, and /files/ serves the placeholder files in stubs/server/files.
 *
 * Start alone: see README.md. Tests call StubServer.ensureStarted().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one HttpServer and one HttpsServer on the loopback address, and both send every request
 * through serve, which picks a handler by path prefix and turns any exception into a 500 carrying
 * the exception text. The started Backend is kept in a static field, so later ensureStarted calls
 * reuse it, and a bind failure leaves that field null. The TLS side presents one self-signed
 * certificate made by keytool, whose SAN lists the TLS_HOSTS; clients get their trust from the
 * exported trust.jks, not from a public authority.
 */
public final class StubServer {

    private static final Path ROOT = Paths.get("stubs/server");
    private static final Path KEYS = Paths.get("target/server");
    private static final String PASSWORD = "changeit";
    private static final String[] TLS_HOSTS = {"www.pay-portal.example", "www.edu-service.example", "www.app.example", "www.edu-portal.example", "logs.example"};

    private static Backend backend;

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("replacement backend on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Starts the server once for this JVM and answers its state. */
    public static synchronized Backend ensureStarted() throws Exception {
        if (backend != null) return backend;
        final Backend started = new Backend(ROOT.resolve("seed.json"));
        try {
            final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", exchange -> serve(started, exchange));
                server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    final Thread thread = new Thread(runnable, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
            }
        } catch (BindException e) {
            throw new IllegalStateException("ports 80/443 are taken: is the server already running?", e);
        }
        backend = started;
        return backend;
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/files/")) {
                final File file = ROOT.resolve("files").resolve(path.substring("/files/".length())).toFile();
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/api/analysis")) {
                sendJson(exchange, backend.analysis(form(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("/api/files/upload_log")) {
                saveUpload(exchange, body);
                sendJson(exchange, Backend.map("code", 200L, "msg", "success"));
            } else if (path.startsWith("/api/")) {
                final Map<String, Object> inner = signed(backend, path.substring(5).toLowerCase(), new String(body, StandardCharsets.UTF_8));
                final String data = Base64.getMimeEncoder(76, new byte[]{(byte) 10}).encodeToString(Json.write(inner).getBytes(StandardCharsets.UTF_8));
                sendJson(exchange, Backend.map("data", data));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Decodes NetworkRequest's body, checks its sign, and hands the args on. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> signed(Backend backend, String endpoint, String body) {
        final Map<String, Object> envelope = (Map<String, Object>) Json.parse(body);
        final String decoded = new String(Base64.getMimeDecoder().decode((String) envelope.get("data")), StandardCharsets.UTF_8);
        final Map<String, Object> parsed = (Map<String, Object>) Json.parse(decoded);
        final Map<String, String> args = new TreeMap<>();
        final StringBuilder joined = new StringBuilder();
        // Values are joined in key order, so {"b":2,"a":1} is signed as "1,2YOUR_SIGN_KEY". A null
        // value is joined as the text null but left out of args, and numbers keep Json's Long or
        // Double form, so a posted 1.0 joins as 1.0.
        for (Map.Entry<String, Object> e : new TreeMap<>(parsed).entrySet()) {
            final String value = e.getValue() == null ? null : String.valueOf(e.getValue());
            if (joined.length() > 0) joined.append(',');
            joined.append(value);
            if (value != null) args.put(e.getKey(), value);
        }
        joined.append("YOUR_SIGN_KEY");
        if (!Backend.md5(joined.toString()).equals(envelope.get("sign"))) {
            return Backend.map("code", 10001L, "msg", "签名错误", "data", Backend.map());
        }
        return backend.handle(endpoint, args);
    }

    private static Map<String, String> form(String body) throws IOException {
        final Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Keeps the uploaded multipart body under target/server/logs. */
    private static void saveUpload(HttpExchange exchange, byte[] body) throws IOException {
        final Path dir = KEYS.resolve("logs");
        Files.createDirectories(dir);
        Files.write(dir.resolve("upload_" + System.currentTimeMillis() + ".txt"), body);
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Makes the key pair (SAN = the TLS hosts) and the clients' trust store with keytool on first start. */
    private static SSLContext tlsContext() throws Exception {
        final File keyStore = KEYS.resolve("server.jks").toFile();
        final File trustStore = KEYS.resolve("trust.jks").toFile();
        if (!keyStore.isFile() || !trustStore.isFile()) {
            Files.createDirectories(KEYS);
            keyStore.delete();
            trustStore.delete();
            final StringBuilder san = new StringBuilder("SAN=");
            for (String host : TLS_HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            final File cert = KEYS.resolve("server.crt").toFile();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + TLS_HOSTS[0], "-ext", san.toString(), "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        }
        // The JDK's own providers, whatever providers the host JVM (Robolectric) put first.
        final KeyStore keys = KeyStore.getInstance("JKS", "SUN");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, PASSWORD.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        final String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        readAll(process.getInputStream());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }
}
