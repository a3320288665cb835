// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): keeps the token in the app's
// preferences.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .apply();
    }
}
