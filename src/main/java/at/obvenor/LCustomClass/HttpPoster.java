/*
 * Sends a blocking form-style POST with an Authorization header from TokenHelper, and returns the
 * response body as text or the string "networkError" on failure. Because it blocks, Android
 * rejects it on the main thread.
 */
package at.obvenor.LCustomClass;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import at.obvenor.http.TokenHelper;

public class HttpPoster {
    public HttpPoster(){

    }

    /**
     * Returns the trimmed body only for HTTP 200. Any other status, or any exception, leaves the
     * "networkError" sentinel, which callers compare against.
     */
    public String post(String url,OrderedStringMap params) {
        String result  = "networkError";
        DataOutputStream dos = null;
        HttpURLConnection conn = null;
        try {
            URL myurl = new URL(url);
            conn =  (HttpURLConnection) myurl.openConnection();
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Authorization", TokenHelper.loadToken());
            // Joins the entries as key=value pairs with & in the map's key order; for example,
            // keys fileName and type give "fileName=a.jpg&type=1". Values are written as given. An
            // empty map gives an empty string before the token part.
            String paramString = "";
            List<String> keys = params.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = params.getValue(key);
                if(i==0) {
                    paramString = key+"="+value;
                }else {
                    paramString = paramString+"&"+key+"="+value;
                }
            }
            // TokenHelper's parameters are appended directly after the last pair, so any separator
            // has to come from TokenHelper.
            paramString = paramString + TokenHelper.buildQueryParams(true);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(paramString.getBytes("UTF-8"));
            // Asking for the response code sends the written body and waits for the reply.
            if (conn.getResponseCode() ==HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                StringBuilder builder = new StringBuilder();
                BufferedReader bfreader = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String line = null;
                while ((line = bfreader.readLine()) != null) {
                    // Lines are rejoined with \n, and trim removes the trailing newline.
                    builder.append(line).append("\n");
                }
                result = builder.toString().trim();
                bfreader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(conn!=null) {
                    conn.disconnect();
                }
                if(dos!=null) {
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
