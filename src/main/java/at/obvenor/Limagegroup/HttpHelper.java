/*
 * Static helpers for authenticated HTTP requests, each sending the value of
 * TokenHelper.loadToken() as the Authorization header. fetchText, fetchBitmap and openStream make
 * plain GET-style reads and report failure as the string "networkError", null, or null
 * respectively. The two upload entry points open an HttpURLConnection and hand it to
 * postMultipart, which writes the multipart body by hand and reads the whole reply as UTF-8. Any
 * exception in an upload becomes "networkError" in the caller. fetchText inserts "?" between
 * address and query, while the other readers join url and queryStr directly, so those callers must
 * supply the separator.
 */
package at.obvenor.Limagegroup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.obvenor.http.TokenHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {
    /**
     * Builds the address as api + "?" + query, so query must not start with "?". The 3-second
     * timeouts make a slow server fail fast into the "networkError" sentinel.
     */
    public static String fetchText(String api, String query) {
        BufferedReader reader = null;
        String result = null;
        try {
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
            // Only the first line of the body is returned. If the body is empty, readLine gives
            // null and the method returns null rather than the sentinel.
            result = reader.readLine();
        } catch (Exception e) {
            // Any failure, including a bad URL, a timeout or an HTTP error status raised by
            // getInputStream, maps to this same string, so callers cannot tell these cases apart.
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

    /**
     * Joins url and queryStr with no separator and allows 10 seconds to connect and to read.
     * Returns null on any exception, and also when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap fetchBitmap(String url, String queryStr) {
        Bitmap bitmap = null;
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
            InputStream is = connection.getInputStream();
            // The inner finally closes the stream even if decoding throws; the outer catch then
            // still turns the error into null.
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }

        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the live response stream, which the caller owns and must close; null means the
     * request failed.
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

    /**
     * Uploads a file as the upload dialog does: the file is the multipart part named after it, the
     * code text and the remarks go URL-encoded in the qrCodeStr and detail headers. Returns the
     * reply text, or "networkError" on any failure.
     */
    public static String uploadFile(String url, String qrCodeStr, String detail, String filePath) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Header values are URL-encoded as UTF-8 so non-ASCII text can travel in an HTTP
            // header; a null argument is sent as an empty value, and a space becomes "+".
            conn.setRequestProperty("qrCodeStr", URLEncoder.encode(qrCodeStr == null ? "" : qrCodeStr, "UTF-8"));
            conn.setRequestProperty("detail", URLEncoder.encode(detail == null ? "" : detail, "UTF-8"));
            // Passing null fields makes the body hold only the file part.
            return postMultipart(conn, null, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return "networkError";
        }
    }

    /**
     * Uploads a file with form fields in one multipart post. Returns the reply text, or
     * "networkError" on any failure.
     */
    public static String uploadFileWithParams(String url, String filePath, Map<String, String> params) {
        try {
            return postMultipart((HttpURLConnection) new URL(url).openConnection(), params, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return "networkError";
        }
    }

    /**
     * Timeouts, method, auth and Content-Type are all set before getOutputStream, because opening
     * the output stream commits the request line and headers. A missing file throws
     * FileNotFoundException here, and the upload methods turn it into "networkError".
     */
    private static String postMultipart(HttpURLConnection conn, Map<String, String> fields, String filePath) throws IOException {
        // The boundary comes from the current time in milliseconds, so it changes per call; it
        // must not occur inside any field value or the file bytes.
        String boundary = "----" + System.currentTimeMillis();
        File file = new File(filePath);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", TokenHelper.loadToken());
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        byte[] buffer = new byte[8192];
        int n;
        try {
            if (fields != null) {
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            // The file part uses the file's own name as both the form field name and the filename.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getName()
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: multipart/form-data\r\n\r\n").getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The leading CRLF ends the file bytes, and the trailing "--" marks the final boundary
            // the server waits for.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
        // Reading the reply reuses the 8 KB buffer. For an error status, getInputStream throws
        // IOException, which the upload methods report as "networkError".
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        while ((n = is.read(buffer)) != -1) {
            reply.write(buffer, 0, n);
        }
        is.close();
        return reply.toString("UTF-8");
    }
}
