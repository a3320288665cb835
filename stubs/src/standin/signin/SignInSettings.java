// Part of the QQ and Weibo sign-in stand-ins (see README "Stand-ins"): reads the setting file
// stubs/signin.properties (or the file named by -Dsignin.file) that names the user who signs in; a
// -Dsignin.KEY system property (signin.qq.openid, signin.weibo.uid) names another one.
package standin.signin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

/** The signed-in user's ids, read afresh on each sign-in, and the made-up tokens. */
public final class SignInSettings {
    public static final String FILE_PROPERTY = "signin.file";
    public static final String DEFAULT_FILE = "stubs/signin.properties";
    /** How long a token lasts, in seconds (90 days, as QQ gives). */
    public static final int EXPIRES_IN = 7776000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SignInSettings() {
    }

    /** The id under this key: -Dsignin.KEY first, then the file; null when neither names one. */
    public static String get(String key) {
        Properties properties = new Properties();
        File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            properties.clear();
        }
        String value = System.getProperty("signin." + key, properties.getProperty(key, "")).trim();
        return value.isEmpty() ? null : value;
    }

    /** A new made-up access token (32 hex digits). */
    public static String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Character.toUpperCase(Character.forDigit(RANDOM.nextInt(16), 16)));
        }
        return token.toString();
    }
}
