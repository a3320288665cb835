// Stand-in adapter: the app calls loopj's AsyncHttpClient (android-async-http 1.4.4, served) under the
// shrunk name com.loopj.android.http.a. Each member hands on to the real method.
package com.loopj.android.http;

public class a extends AsyncHttpClient {

    /** addHeader */
    public void a(String header, String value) {
        addHeader(header, value);
    }

    /** setMaxRetriesAndTimeout */
    public void a(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    /** get */
    public e a(String url, f params, g responseHandler) {
        return new e(get(url, params, responseHandler));
    }

    /** post */
    public e b(String url, f params, g responseHandler) {
        return new e(post(url, params, responseHandler));
    }
}
