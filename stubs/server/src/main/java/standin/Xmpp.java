// Stand-in for the app's chat server: starts Debian's prosody with the config in stubs/xmpp/
// (loopback, port 5222, domain www.appserver.example), and speaks just enough XMPP over a plain
// socket to make a chat account (in-band registration), change its password, and log in (SASL PLAIN).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Xmpp {
    public static final String DOMAIN = "www.appserver.example";
    public static final int PORT = 5222;

    private final StandInServer server;
    private Process prosody;

    Xmpp(StandInServer server) {
        this.server = server;
    }

    void start() throws Exception {
        if (portOpen()) {
            try (Session session = new Session()) {
                StandInServer.LOG.info("XMPP: a server for " + DOMAIN + " already listens on port " + PORT + "; using it");
            } catch (IOException e) {
                throw new IOException("port " + PORT + " is held by an XMPP server that doesn't serve " + DOMAIN, e);
            }
            return;
        }
        File dir = new File(server.dir, "xmpp");
        deleteTree(new File(dir, "data"));
        new File(dir, "data").mkdirs();
        String template = new String(Files.readAllBytes(new File(server.projectDir, "stubs/xmpp/prosody.cfg.lua").toPath()), StandardCharsets.UTF_8);
        File config = new File(dir, "prosody.cfg.lua");
        Files.write(config.toPath(), template.replace("@DIR@", dir.getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("standin.prosody", "prosody"), "--config", config.getAbsolutePath(), "-F");
        builder.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out"));
        try {
            prosody = builder.start();
        } catch (IOException e) {
            StandInServer.LOG.warning("XMPP: prosody did not start (" + e.getMessage() + "); chat accounts can't be made");
            return;
        }
        long deadline = System.currentTimeMillis() + 15000;
        while (!portOpen()) {
            if (!prosody.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IOException("prosody did not open port " + PORT + "; see " + new File(dir, "prosody.log"));
            }
            Thread.sleep(100);
        }
        StandInServer.LOG.info("XMPP: prosody on port " + PORT + ", domain " + DOMAIN);
    }

    void stop() {
        if (prosody != null) {
            prosody.destroy();
            try {
                prosody.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean portOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Makes the chat account user@DOMAIN by in-band registration (XEP-0077). */
    public void createAccount(String user, String password) throws IOException {
        try (Session session = new Session()) {
            session.send("<iq type='set' id='reg1'><query xmlns='jabber:iq:register'><username>" + escape(user)
                    + "</username><password>" + escape(password) + "</password></query></iq>");
            String reply = session.readIq("reg1");
            if (!reply.contains("type='result'") && !reply.contains("type=\"result\"")) {
                throw new IOException("registration of " + user + " refused: " + reply);
            }
        }
    }

    /** Changes the chat account's password: logs in with the old one, then registers the new (XEP-0077 §3.3). */
    public void changePassword(String user, String oldPassword, String newPassword) throws IOException {
        try (Session session = new Session()) {
            if (!session.login(user, oldPassword)) {
                throw new IOException("chat login of " + user + " refused");
            }
            session.send("<iq type='set' id='pw1'><query xmlns='jabber:iq:register'><username>" + escape(user)
                    + "</username><password>" + escape(newPassword) + "</password></query></iq>");
            String reply = session.readIq("pw1");
            if (!reply.contains("type='result'") && !reply.contains("type=\"result\"")) {
                throw new IOException("password change of " + user + " refused: " + reply);
            }
        }
    }

    /** Whether user@DOMAIN can log in with this password (SASL PLAIN, then a resource bound). */
    public static boolean canLogin(String user, String password) throws IOException {
        try (Session session = new Session()) {
            return session.login(user, password);
        }
    }

    /** The friends of user@DOMAIN: the accounts on its roster that share presence with it either way. */
    public static java.util.Set<String> friends(String user, String password) throws IOException {
        java.util.Set<String> friends = new java.util.HashSet<>();
        try (Session session = new Session()) {
            if (!session.login(user, password)) {
                return friends;
            }
            session.send("<iq type='get' id='roster1'><query xmlns='jabber:iq:roster'/></iq>");
            Matcher item = Pattern.compile("<item\\b[^>]*>").matcher(session.readIq("roster1"));
            while (item.find()) {
                Matcher jid = Pattern.compile("jid=['\"]([^@'\"]+)@").matcher(item.group());
                Matcher subscription = Pattern.compile("subscription=['\"](to|from|both)['\"]").matcher(item.group());
                if (jid.find() && subscription.find()) {
                    friends.add(jid.group(1).toLowerCase());
                }
            }
        }
        return friends;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One client stream to prosody on loopback. */
    static class Session implements AutoCloseable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final StringBuilder buffer = new StringBuilder();

        Session() throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 3000);
            socket.setSoTimeout(5000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            openStream();
        }

        private void openStream() throws IOException {
            buffer.setLength(0);
            send("<?xml version='1.0'?><stream:stream to='" + DOMAIN + "' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            readUntil(Pattern.compile("</stream:features>|<stream:features[^>]*/>"));
        }

        boolean login(String user, String password) throws IOException {
            byte[] plain = ("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8);
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.getEncoder().encodeToString(plain) + "</auth>");
            String reply = readUntil(Pattern.compile("<success[^>]*(/>|>.*?</success>)|</failure>", Pattern.DOTALL));
            if (!reply.contains("<success")) {
                return false;
            }
            openStream();
            // no resource of its own: prosody makes one, so two lookups for one user at once don't kick each other out
            send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            String bound = readIq("bind1");
            return bound.contains("<jid>");
        }

        void send(String xml) throws IOException {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        String readIq(String id) throws IOException {
            return readUntil(Pattern.compile("<iq[^>]*id=['\"]" + id + "['\"][^>]*(/>|>.*?</iq>)", Pattern.DOTALL));
        }

        /** Everything that comes in up to and with the iq of this id (e.g. the results of a query). */
        String readThroughIq(String id) throws IOException {
            String iq = readIq(id);
            String all = lastRead + iq;
            lastRead = "";
            return all;
        }

        private String lastRead = "";

        /** Reads until the pattern matches what came in since the last match; returns the match. */
        private String readUntil(Pattern pattern) throws IOException {
            byte[] chunk = new byte[4096];
            while (true) {
                Matcher m = pattern.matcher(buffer);
                if (m.find()) {
                    String found = m.group();
                    lastRead = buffer.substring(0, m.start());
                    buffer.delete(0, m.end());
                    return found;
                }
                int n = in.read(chunk);
                if (n < 0) {
                    throw new IOException("XMPP stream closed: " + buffer);
                }
                buffer.append(new String(chunk, 0, n, StandardCharsets.UTF_8));
            }
        }

        @Override
        public void close() throws IOException {
            try {
                send("</stream:stream>");
            } catch (IOException ignored) {
                // the stream is going away anyway
            }
            socket.close();
        }
    }
}
