// Stand-in adapter: androidx ContextCompat (androidx.core 1.12.0, served) under the shrunk name
// androidx.core.content.a_2.
package androidx.core.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
