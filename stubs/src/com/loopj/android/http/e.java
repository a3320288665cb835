// Stand-in adapter: loopj's RequestHandle (1.4.4, served) under the shrunk name com.loopj.android.http.e,
// the value the client's get/post return. RequestHandle only has a Future constructor, so e holds one.
package com.loopj.android.http;

public class e {
    final RequestHandle handle;

    public e(RequestHandle handle) {
        this.handle = handle;
    }
}
