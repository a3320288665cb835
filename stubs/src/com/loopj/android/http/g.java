// Stand-in adapter: loopj's ResponseHandlerInterface (1.4.4, served) under the shrunk name
// com.loopj.android.http.g.
package com.loopj.android.http;

public interface g extends ResponseHandlerInterface {
}
