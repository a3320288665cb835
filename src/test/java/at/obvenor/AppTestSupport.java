package at.obvenor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import at.obvenor.Ufrend.AesUtil;
import at.obvenor.account.AccountStore;
import at.obvenor.http.TokenHelper;
import at.obvenor.util.DeviceInfo;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** What the job tests share: the stand-in server, the main looper, a signed-in user. */
public final class AppTestSupport {
    public static final String MAIN = "https://www.photo-cloud.example:8080/";

    private AppTestSupport() {
    }

    /** Starts the stand-in server (and prosody) once per test JVM, and grants the app's runtime permissions. */
    public static Application app() {
        StandInServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /**
     * Runs the main looper until the condition holds (replies come from loopj's threads); false after the
     * timeout. A wait for a reply (5 s or more) gets 30 s at the least, for a loaded or small machine;
     * a short one just lets the screen settle.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + (timeoutMs >= 5000 ? Math.max(timeoutMs, 30000) : timeoutMs);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** A form POST to the stand-in server, as the app sends it; the reply's text. */
    public static String post(String url, String token, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", token);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Registers a new account at the stand-in server and keeps it signed in on this device the way
     * MyloginActivity does after a good login (AccountStore, TokenHelper). Returns the user name.
     */
    public static String signIn(String password) throws Exception {
        Application app = app();
        String name = "u" + Long.toString(System.nanoTime(), 36);
        String device = DeviceInfo.getUniqueId(app);
        post(MAIN + "registerAuthentification", "", "type", "0", "username", name, "password", password, "uniqueID", device);
        Map login = (Map) new Gson().fromJson(post(MAIN + "loginAuthentification", "", "type", "0", "username", name,
                "password", password, "uniqueID", device, "isSkipUniqueId", "Y"), List.class).get(0);
        new AccountStore(app).saveCredentials(name, AesUtil.encrypt(password), null, null);
        TokenHelper.saveToken(String.valueOf(login.get("token")));
        return name;
    }
}
