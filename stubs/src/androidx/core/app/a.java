// Stand-in adapter: androidx ActivityCompat (androidx.core 1.12.0, served) under the shrunk name
// androidx.core.app.a.
package androidx.core.app;

import android.app.Activity;

public final class a {
    private a() {
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
