// Stand-in adapter: loopj's AsyncHttpResponseHandler (1.4.4, served) under the shrunk name
// com.loopj.android.http.c. loopj calls onX; each onX hands on to the app's a(..) override, and the
// default a(..) calls super.onX (not this.onX, which would come back here).
package com.loopj.android.http;

import org.apache.http.Header;

public class c extends AsyncHttpResponseHandler implements g {
    /**
     * loopj's responder handler holds its response handler only weakly, and the callers keep none:
     * each is held here from its first message until its finish message has been handled, so that a
     * collection in between can't drop the reply.
     */
    private static final java.util.Set<c> IN_FLIGHT = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    protected void sendMessage(android.os.Message msg) {
        IN_FLIGHT.add(this);
        super.sendMessage(msg);
    }

    @Override
    protected void handleMessage(android.os.Message msg) {
        try {
            super.handleMessage(msg);
        } finally {
            if (msg.what == FINISH_MESSAGE) {
                IN_FLIGHT.remove(this);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, headers, responseBody);
    }

    /** onSuccess(int, Header[], byte[]) */
    public void a(int statusCode, Header[] headers, byte[] responseBody) {
        super.onSuccess(statusCode, headers, responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, headers, responseBody, error);
    }

    /** onFailure(int, Header[], byte[], Throwable) */
    public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);
    }

    @Override
    public void onSuccess(String content) {
        a(content);
    }

    /** onSuccess(String) */
    public void a(String content) {
        super.onSuccess(content);
    }

    @Override
    public void onFailure(Throwable error) {
        a(error);
    }

    /** onFailure(Throwable) */
    public void a(Throwable error) {
        super.onFailure(error);
    }

    @Override
    public void onStart() {
        a();
    }

    /** onStart */
    public void a() {
        super.onStart();
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        a(bytesWritten, totalSize);
    }

    /** onProgress(int, int) */
    public void a(int bytesWritten, int totalSize) {
        super.onProgress(bytesWritten, totalSize);
    }
}
