// Stand-in adapter: loopj's RequestParams (1.4.4, served) under the shrunk name com.loopj.android.http.f.
package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;

public class f extends RequestParams {

    /** put(String, String) */
    public void a(String key, String value) {
        put(key, value);
    }

    /** put(String, File) */
    public void a(String key, File file) throws FileNotFoundException {
        put(key, file);
    }

    /** put(String, File, String contentType) */
    public void a(String key, File file, String contentType) throws FileNotFoundException {
        put(key, file, contentType);
    }

    /** add(String, String) */
    public void b(String key, String value) {
        add(key, value);
    }
}
