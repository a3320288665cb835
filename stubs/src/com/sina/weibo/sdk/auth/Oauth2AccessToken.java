// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): the token a Weibo sign-in hands
// back (SsoHandler makes it), over the sign-in's values: access_token, expires_in, uid.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final Bundle bundle;

    public Oauth2AccessToken(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken() {
        return bundle.getString("access_token");
    }

    public String getUid() {
        return bundle.getString("uid");
    }

    public Bundle getBundle() {
        return bundle;
    }
}
