package at.obvenor.Limagegroup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.obvenor.http.TokenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Every request sends the token from TokenHelper as the Authorization header.
 */
public class HttpHelper {
    public static String fetchText(String api, String query) {
        BufferedReader reader = null;
        String result = null;
        try {
            // The query is appended after "?" exactly as given. Only the first response line is
            // returned, or null for an empty body. Any failure returns the literal "networkError".
            String uri = api + "?" + query;
            URL url = new URL(uri);
            URLConnection conn = url.openConnection();
            //设置连接超时为3秒
            conn.setConnectTimeout(3000);
            //设置读取数据超时为3秒
            conn.setReadTimeout(3000);
            String token = TokenHelper.loadToken();
            conn.setRequestProperty("Authorization", token);
            conn.connect();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            result = reader.readLine();
        } catch (Exception e) {
            result = "networkError";
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap fetchBitmap(String url, String queryStr) {
        Bitmap bitmap = null;
        try {
            // queryStr is appended directly, so it must carry its own "?".
            String path = url + queryStr;
            URL uri = new URL(path);
            URLConnection connection = uri.openConnection();
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setReadTimeout(10000);
            String token = TokenHelper.loadToken();
            connection.setRequestProperty("Authorization", token);
            connection.connect();
            InputStream is = connection.getInputStream();
            // The result is null if the request fails or the body is not a decodable image.
            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The caller owns the returned stream and must close it. The result is null on any failure.
     */
    public static InputStream openStream(String url, String queryStr) {
        InputStream is = null;
        try {
            String path = url + queryStr;
            URL uri = new URL(path);
            URLConnection connection = uri.openConnection();
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setReadTimeout(10000);
            String token = TokenHelper.loadToken();
            connection.setRequestProperty("Authorization", token);
            connection.connect();
            is = connection.getInputStream();
        } catch (Exception e) {
            is = null;
            e.printStackTrace();
        }
        return is;
    }
}
