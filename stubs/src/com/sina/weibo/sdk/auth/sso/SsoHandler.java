// Stand-in for the Weibo SDK 4.x's SsoHandler (com.sina.weibo.sdk, not served). The real one hands
// sign-in to the Weibo app; here authorize signs in the user stubs/signin.properties names
// (standin.signin.SignInSettings) with a new made-up token, on the main thread; with no user named, the
// user is reported as cancelled.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

import standin.signin.SignInSettings;

public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        String uid = SignInSettings.get("weibo.uid");
        Handler main = new Handler(Looper.getMainLooper());
        if (uid == null) {
            main.post(listener::cancel);
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", SignInSettings.newToken());
        values.putString("expires_in", String.valueOf(SignInSettings.EXPIRES_IN));
        values.putString("uid", uid);
        main.post(() -> listener.onSuccess(new Oauth2AccessToken(values)));
    }

    /** No Weibo screen is ever started, so no result belongs to it. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
