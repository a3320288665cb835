// Stand-in adapter: the app calls loopj's AsyncHttpClient (android-async-http 1.4.4, served) under the
// shrunk name com.loopj.android.http.a, and its subclass AuthHttpClient overrides the shrunk get/post
// (a/b with f and g). In the app before shrinking, f, g and e were RequestParams,
// ResponseHandlerInterface and RequestHandle themselves, so a call under the real name get/post ran the
// same override: here get/post hand on to a/b (wrapping the arguments in f and g), and a/b to loopj.
package com.loopj.android.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class a extends AsyncHttpClient {

    /** addHeader */
    public void a(String header, String value) {
        addHeader(header, value);
    }

    /** setTimeout */
    public void a(int timeout) {
        setTimeout(timeout);
    }

    /** setMaxRetriesAndTimeout */
    public void a(int retries, int timeout) {
        setMaxRetriesAndTimeout(retries, timeout);
    }

    /** get */
    public e a(String url, f params, g responseHandler) {
        return new e(super.get(url, params, kept(responseHandler)));
    }

    /** post */
    public e b(String url, f params, g responseHandler) {
        return new e(super.post(url, params, kept(responseHandler)));
    }

    // loopj 1.4.4 lets its looper handler hold the response handler only weakly (mended in 1.4.5), so
    // a reply waiting in the looper's queue was lost whenever the collector ran first. The handler
    // is held here until its finish message has been handled on the main looper.
    private static final Set<g> KEPT = ConcurrentHashMap.newKeySet();

    private static g kept(g handler) {
        if (handler == null) {
            return null;
        }
        KEPT.add(handler);
        return new Forwarding(handler) {
            @Override
            public void sendFinishMessage() {
                super.sendFinishMessage();
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> KEPT.remove(handler));
            }
        };
    }

    @Override
    public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        return a(url, asF(params), asG(responseHandler)).handle;
    }

    @Override
    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        return b(url, asF(params), asG(responseHandler)).handle;
    }

    private static f asF(RequestParams params) {
        if (params == null || params instanceof f) {
            return (f) params;
        }
        f copy = new f();
        copy.urlParams.putAll(params.urlParams);
        copy.streamParams.putAll(params.streamParams);
        copy.fileParams.putAll(params.fileParams);
        copy.urlParamsWithObjects.putAll(params.urlParamsWithObjects);
        copy.isRepeatable = params.isRepeatable;
        return copy;
    }

    private static g asG(ResponseHandlerInterface handler) {
        if (handler == null || handler instanceof g) {
            return (g) handler;
        }
        return new Forwarding(handler);
    }

    private static class Forwarding implements g {
        private final ResponseHandlerInterface handler;

        Forwarding(ResponseHandlerInterface handler) {
            this.handler = handler;
        }

        @Override
        public void sendResponseMessage(HttpResponse response) throws IOException {
            handler.sendResponseMessage(response);
        }

        @Override
        public void sendStartMessage() {
            handler.sendStartMessage();
        }

        @Override
        public void sendFinishMessage() {
            handler.sendFinishMessage();
        }

        @Override
        public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            handler.sendProgressMessage(bytesWritten, bytesTotal);
        }

        @Override
        public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
            handler.sendSuccessMessage(statusCode, headers, responseBody);
        }

        @Override
        public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            handler.sendFailureMessage(statusCode, headers, responseBody, error);
        }

        @Override
        public void sendRetryMessage() {
            handler.sendRetryMessage();
        }

        @Override
        public URI getRequestURI() {
            return handler.getRequestURI();
        }

        @Override
        public Header[] getRequestHeaders() {
            return handler.getRequestHeaders();
        }

        @Override
        public void setRequestURI(URI requestURI) {
            handler.setRequestURI(requestURI);
        }

        @Override
        public void setRequestHeaders(Header[] requestHeaders) {
            handler.setRequestHeaders(requestHeaders);
        }

        @Override
        public void setUseSynchronousMode(boolean useSynchronousMode) {
            handler.setUseSynchronousMode(useSynchronousMode);
        }
    }
}
