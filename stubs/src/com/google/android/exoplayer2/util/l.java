// Stand-in adapter: ExoPlayer's util.Log (exoplayer-common 2.14.2, served) under the shrunk name
// com.google.android.exoplayer2.util.l. a is Log.d, d is Log.e.
package com.google.android.exoplayer2.util;

public final class l {
    private l() {
    }

    /** Log.d */
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    /** Log.e */
    public static void d(String tag, String message) {
        Log.e(tag, message);
    }
}
