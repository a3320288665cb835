// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): sign-in and share hand off to the
// Weibo app, here to the stand-ins SsoHandler and WbShareHandler. install only keeps the app's AuthInfo.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
