// Stand-in adapter: nineoldandroids' ViewHelper (com.nineoldandroids:library 2.4.0, served) under the
// shrunk name com.nineoldandroids.a.a_2.
package com.nineoldandroids.a;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {
    private a_2() {
    }

    /** setScaleX */
    public static void a(View view, float scaleX) {
        ViewHelper.setScaleX(view, scaleX);
    }

    /** setScaleY */
    public static void b(View view, float scaleY) {
        ViewHelper.setScaleY(view, scaleY);
    }

    /** setTranslationX */
    public static void c(View view, float translationX) {
        ViewHelper.setTranslationX(view, translationX);
    }

    /** setTranslationY */
    public static void d(View view, float translationY) {
        ViewHelper.setTranslationY(view, translationY);
    }
}
