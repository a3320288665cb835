package at.obvenor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The key under which a picture is cached, in memory and as "cache_" + key on disk: the MD5 of
 * its path or URL in hex, so any text gives a plain file name. Every loader uses the one key, so
 * the callers' several names give the same result.
 */
public class CacheKeys {
    public static String toKey(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(source.hashCode());
        }
    }

    public static String hashKey(String source) {
        return toKey(source);
    }

    public static String keyFor(String source) {
        return toKey(source);
    }

    public static String keyOf(String source) {
        return toKey(source);
    }

    public static String fromPath(String source) {
        return toKey(source);
    }

    public static String toCacheKey(String source) {
        return toKey(source);
    }
}
