// Stand-in for the Weibo SDK 4.x's SsoHandler (com.sina.weibo.sdk, not served). The real one hands
// sign-in to the Weibo app; here it is not installed, so authorize reports the user as cancelled on the
// main thread and the app's own path for that runs.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::cancel);
    }

    /** No Weibo screen is ever started, so no result belongs to it. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
