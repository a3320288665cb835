/*
 * Checks the server's account routes over HTTPS, and lends other tests the form-posting helper
 * post and the JSON reader first. A registered account is followed through isRegistered, a wrong
 * and a right password, and the encrypted-password route, whose text is decrypted with AES. A
 * guest login is then checked against the chat server through Xmpp.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server answers the app's URLs through stubs/hosts and HTTPS, and its accounts log in to prosody. */
public class StandInServerTest {
    private static final String MAIN = "https://www.photo-cloud.example:8080/";
    private static final String APPSERVER = "https://www.appserver.example:8080/";

    @BeforeClass
    public static void start() {
        StandInServer.startOnce();
    }

    /**
     * keysAndValues alternates names and values, so an odd count indexes past the end. Only the
     * values are URL-encoded, so names must already be form-safe.
     */
    static String post(String url, String token, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        // The header is set even when the token is empty, as it is for register and login.
        conn.setRequestProperty("Authorization", token);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the calling test here, before the body is read.
        assertEquals(200, conn.getResponseCode());
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map first(String json) {
        // Expects a JSON array whose first element is an object. An empty array throws
        // IndexOutOfBoundsException.
        return (Map) new Gson().fromJson(json, List.class).get(0);
    }

    @Test
    public void registeredAccountLogsInAndGetsItsPasswordAesEncrypted() throws Exception {
        String name = "user" + System.nanoTime();
        assertEquals("0", first(post(MAIN + "registerAuthentification", "", "type", "0", "username", name, "password", "secret1", "uniqueID", "dev1")).get("resultCode"));
        assertEquals("Y", post("https://photo-cloud.example:8081/loganalysis/comment/isRegistered", "", "userName", name));
        // With the right name and the same device, resultCode 5 can only come from the wrong
        // password.
        assertEquals("5", first(post(MAIN + "loginAuthentification", "", "type", "0", "username", name, "password", "wrong", "uniqueID", "dev1", "isSkipUniqueId", "N")).get("resultCode"));
        Map login = first(post(MAIN + "loginAuthentification", "", "type", "0", "username", name, "password", "secret1", "uniqueID", "dev1", "isSkipUniqueId", "N"));
        assertEquals("0", login.get("resultCode"));

        // This route answers only when the token from login is sent in the Authorization header.
        String cipherText = post(APPSERVER + "getCryptographicPasswd", (String) login.get("token"), "userName", name);
        // as the app's Ufrend.AesUtil.decrypt reads it
        Cipher cipher = Cipher.getInstance("AES");
        // "AES" with no mode or padding takes the provider default, which is ECB with PKCS5
        // padding in the standard JDK. The MIME decoder accepts the line breaks that a MIME
        // encoder puts in longer texts.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"));
        assertEquals("secret1", new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8));
    }

    @Test
    public void guestAccountLogsInToProsody() throws Exception {
        Map guest = first(post(APPSERVER + "guestLoginAuth", "", "uniqueId", "device-" + System.nanoTime()));
        String name = (String) guest.get("guestName");
        // The guest's name and password must open a chat session, and a different password must
        // not.
        assertTrue(Xmpp.canLogin(name, (String) guest.get("password")));
        assertFalse(Xmpp.canLogin(name, "not-the-password"));
    }
}
