// Stand-in for the app's backend, which can't be had: the JDK's HTTP(S) server on loopback at every
// port the app's URLs name, an in-memory store, and the paths the app calls (see Accounts, AppInfo).
// Started once per test JVM (startOnce), by the start command, or on its own (main).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The constructor reads stubs/server/seed.json, then builds the shared Xmpp and Accounts before
 * the other feature classes, and each feature class adds its paths to the one routes map. start
 * launches prosody first, then binds each listed port on loopback. A port that can't be bound is
 * logged and skipped, and start fails only when none is bound. Every bound server hands every path
 * to serve. serve parses a Request, looks for a handler under the exact path and then under its
 * parent folder with a trailing slash, and turns any handler exception into a 500 reply. startOnce
 * keeps a second class loader from starting a second server by checking a JVM-wide system property
 * under a lock on the system properties.
 */
public class StandInServer {
    static final Logger LOG = Logger.getLogger("standin");
    /** HTTPS ports the app's URLs name; 443 for the https URLs with no port. */
    static final int[] HTTPS_PORTS = {8080, 8081, 8083, 8090, 443};
    /** Plain HTTP for the http URLs with no port. */
    static final int[] HTTP_PORTS = {80};
    static final String KEYSTORE_PASSWORD = "standin";

    /** A path's work: reads the request, returns the reply. */
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static StandInServer instance;

    final File dir;
    final File projectDir;
    final JsonObject seed;
    final Gson gson = new Gson();
    final Map<String, Handler> routes = new ConcurrentHashMap<>();
    final List<HttpServer> servers = new ArrayList<>();
    final Accounts accounts;
    final Xmpp xmpp;
    Groups groups;
    Bindings bindings;
    Chat chat;

    StandInServer(File projectDir) throws IOException {
        this.projectDir = projectDir;
        this.dir = new File(projectDir, "target/standin");
        dir.mkdirs();
        try (Reader reader = Files.newBufferedReader(new File(projectDir, "stubs/server/seed.json").toPath(), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, JsonObject.class);
        }
        xmpp = new Xmpp(this);
        accounts = new Accounts(this);
        accounts.register(routes);
        new AppInfo(this).register(routes);
        (groups = new Groups(this)).register(routes);
        (bindings = new Bindings(this)).register(routes);
        new Payments(this).register(routes);
        new Pictures(this).register(routes);
        new Profile(this).register(routes);
        new HelpDesk(this).register(routes);
        (chat = new Chat(this)).register(routes);
    }

    /**
     * Starts the server (and prosody) the first time it is called in this JVM; later calls return it.
     * Robolectric's sandbox loads this class a second time: there the JVM-wide mark (a system property)
     * tells that the server already runs, and the call returns null.
     */
    public static StandInServer startOnce() {
        synchronized (System.getProperties()) {
            if (instance == null && System.getProperties().get("standin.server") == null) {
                try {
                    StandInServer server = new StandInServer(new File(System.getProperty("standin.project", ".")).toPath().toAbsolutePath().normalize().toFile());
                    server.start();
                    instance = server;
                    System.getProperties().put("standin.server", server);
                } catch (Exception e) {
                    throw new IllegalStateException("stand-in server did not start", e);
                }
            }
            return instance;
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        LOG.info("stand-in server running; outbox: " + instance.outbox());
        Thread.currentThread().join();
    }

    public File outbox() {
        return new File(dir, "outbox.txt");
    }

    public Accounts accounts() {
        return accounts;
    }

    public Xmpp xmpp() {
        return xmpp;
    }

    void start() throws Exception {
        xmpp.start();
        SSLContext ssl = sslContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int port : HTTPS_PORTS) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                listen(server);
            } catch (BindException | SecurityException e) {
                LOG.warning("stand-in server: port " + port + " not bound (" + e.getMessage() + ")");
            }
        }
        for (int port : HTTP_PORTS) {
            try {
                listen(HttpServer.create(new InetSocketAddress(loopback, port), 50));
            } catch (BindException | SecurityException e) {
                LOG.warning("stand-in server: port " + port + " not bound (" + e.getMessage() + ")");
            }
        }
        if (servers.isEmpty()) {
            throw new BindException("no port bound: another stand-in server running?");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        xmpp.stop();
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    private SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("standin.keystore", new File(dir, "server.p12").getPath()));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        try {
            Request request = Request.read(exchange);
            Handler handler = routes.get(path);
            if (handler == null) {
                // a path under a folder registered with a trailing slash, e.g. /viewPicture/<file>
                handler = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            if (handler == null) {
                reply = Reply.status(404, "no such path");
            } else {
                reply = handler.handle(request);
            }
        } catch (Exception e) {
            LOG.warning(path + ": " + e);
            reply = Reply.status(500, String.valueOf(e));
        }
        LOG.fine(exchange.getRequestMethod() + " " + exchange.getLocalAddress().getPort() + path + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Writes a message that would go by SMS or email to the outbox file and the log. */
    synchronized void sendToOutbox(String channel, String to, String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + channel + "\t" + to + "\t" + text + "\n";
        try {
            Files.write(outbox().toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.warning("outbox: " + e);
        }
        LOG.info("outbox " + channel + " to " + to + ": " + text);
    }

    /** A request's fields: query string, url-encoded body or multipart form, and headers. */
    public static class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String authorization = "";
        /** The body as text (a JSON body is kept only here). */
        String text = "";
        String method;
        String path;
        com.sun.net.httpserver.Headers headers;

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.headers = exchange.getRequestHeaders();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            request.authorization = auth == null ? "" : auth.replaceFirst("^Bearer ", "").trim();
            request.parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            request.text = new String(body, StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                request.parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (body.length > 0 && (type == null || !type.contains("json"))) {
                request.parseForm(new String(body, StandardCharsets.UTF_8));
            }
            return request;
        }

        /** A request header, "" when absent. */
        public String header(String name) {
            String value = headers == null ? null : headers.getFirst(name);
            return value == null ? "" : value;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(key), decode(value));
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                // the app's HttpPoster sends values unencoded
                return text;
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, marker, 0);
            while (pos >= 0) {
                int start = pos + marker.length + 2;
                int next = indexOf(body, marker, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2;
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
                String name = headers.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    files.put(name, data);
                    params.put(name, headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(byte[] data, String contentType) {
            return new Reply(200, contentType, data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A one-row list reply, the form most of the app's callers parse: [{"k": v, ...}]. */
    static List<Map<String, Object>> row(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        return list;
    }
}
