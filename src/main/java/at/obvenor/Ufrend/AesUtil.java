/*
 * Encrypts strings to Base64 text with AES and decrypts them back, using a key string's raw bytes
 * as the secret. The one-argument overloads pass a null key, and both two-argument methods replace
 * a null key with the class default. Text from encrypt(data) therefore decodes only with
 * decrypt(data) or with that same key passed explicitly. Failures print a stack trace and return
 * null.
 */
package at.obvenor.Ufrend;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	private static String defaultKey="YOUR_AES_KEY_16B";

    public static String encrypt(String data){
        return encrypt(data,null);
    }

    public static String decrypt(String data){
       return decrypt(data,null);
    }

    /**
     * AES加密
     * @param data 待加密内容
     * @param key 加密密钥
     * @return 加密后的数据
     */
    public static String encrypt(String data,String key)
    {
        try {
            if(key==null)key=defaultKey;
            // The key string's bytes, in the platform default charset, form the AES key. A byte
            // length that AES does not accept makes init throw InvalidKeyException, which ends in
            // a null return.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(data.getBytes("utf-8"));
            // The MIME encoder breaks the output every 76 characters with a newline, and the MIME
            // decoder in decrypt skips those breaks.
            return java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * AES解密
     * @param data  待解密内容
     * @param key 解密密钥
     * @return 解密后的数据
     */
    public static String decrypt(String data,String key)
    {
        try {
            if(key==null)key=defaultKey;
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Malformed Base64 raises IllegalArgumentException, which the catch list below does
            // not include, so it reaches the caller instead of a null return.
            byte[] encrypted = cipher.doFinal(java.util.Base64.getMimeDecoder().decode(data));
            String originalString = new String(encrypted,"utf-8");
            return originalString;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IOException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
