// Stand-in for the QQ open SDK (com.tencent.tauth, not served): the static onActivityResultData under
// the shrunk class name com.tencent.tauth.c.
package com.tencent.tauth;

import android.content.Intent;

public class c {
    /** onActivityResultData */
    public static boolean a(int requestCode, int resultCode, Intent data, b listener) {
        return Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
}
