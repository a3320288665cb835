/*
 * Posts one request through AuthHttpClient, which adds the Authorization header and the
 * accessUser, platform and clientVersion params. The reply goes to the caller's Handler as a
 * Message whose obj is the body text, with successWhat on success and failWhat on failure.
 */
package at.obvenor.http;

import android.os.Handler;
import android.os.Message;

import org.apache.http.Header;

public class ResponseForwarder {
    private Handler handler;
    private int successWhat;
    private int failWhat;
    private AuthHttpClient client;

    private String url;
    private com.loopj.android.http.RequestParams params;


    public ResponseForwarder(String url, com.loopj.android.http.RequestParams params, Handler handler, int successWhat, int failWhat) {

        this.url = url;
        this.params = params;

        this.handler = handler;
        this.successWhat = successWhat;
        this.failWhat = failWhat;

        // The client is built here, so its Authorization header carries the token
        // TokenHelper.loadToken returned when this forwarder was created.
        client = new AuthHttpClient();
    }

    public void send() {
        client.post(url, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // Decoded with the platform default charset.
                String content = new String(responseBody);
                handler.sendMessage(Message.obtain(handler, successWhat, content));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // a failed connection delivers no body
                String content = responseBody == null ? "" : new String(responseBody);
                // On failure obj is always a String, empty when no body came back.
                handler.sendMessage(Message.obtain(handler, failWhat, content));
            }
        });
    }
}
