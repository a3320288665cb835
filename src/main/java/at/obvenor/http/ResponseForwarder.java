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
    private com.loopj.android.http.f params;


    public ResponseForwarder(String url, com.loopj.android.http.f params, Handler handler, int successWhat, int failWhat) {

        this.url = url;
        this.params = params;

        this.handler = handler;
        this.successWhat = successWhat;
        this.failWhat = failWhat;

        client = new AuthHttpClient();
    }

    public void send() {
        client.b(url, params, new com.loopj.android.http.c() {
            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody) {
                super.a(statusCode, headers, responseBody);
                String content = new String(responseBody);
                handler.sendMessage(Message.obtain(handler, successWhat, content));
            }

            @Override
            public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.a(statusCode, headers, responseBody, error);
                // a failed connection delivers no body
                String content = responseBody == null ? "" : new String(responseBody);
                handler.sendMessage(Message.obtain(handler, failWhat, content));
            }
        });
    }
}
