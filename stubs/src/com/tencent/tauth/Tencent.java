// Stand-in for the QQ open SDK's Tencent (com.tencent.tauth, not served; the real one hands sign-in and
// share to the QQ app). This sign-in stand-in: login signs in the user stubs/signin.properties names or, if none, is
// cancelled; a share reports QQ not installed. Each answers through the caller's listener on the main thread
// (a share with no listener shows "QQ未安装"), and the app's own paths run. The session is what setAccessToken/setOpenId were given.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.signin.SignInSettings;

public class Tencent {
    /** the QQ SDK's error code for "QQ not installed" */
    private static final int ERROR_QQ_NOT_INSTALLED = -6;

    private String accessToken;
    private long expiresAtMillis;
    private String openId;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAtMillis;
    }

    /**
     * Answers as QQ does (access_token, expires_in, openid) for the user the setting names
     * (standin.signin.SignInSettings), with a new made-up token; with no user named, it is cancelled
     */
    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        if (listener != null) {
            String openId = SignInSettings.get("qq.openid");
            Handler main = new Handler(Looper.getMainLooper());
            if (openId == null) {
                main.post(listener::onCancel);
                return 0;
            }
            JSONObject answer = new JSONObject();
            try {
                answer.put("access_token", SignInSettings.newToken());
                answer.put("expires_in", SignInSettings.EXPIRES_IN);
                answer.put("openid", openId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> listener.onComplete(answer));
        }
        return 0;
    }

    /** QQ is not installed; with no listener to hear it, the SDK's own message says so */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ未安装", "QQ未安装")));
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                    android.widget.Toast.makeText(activity, "QQ未安装", android.widget.Toast.LENGTH_SHORT).show());
        }
    }

    /** the saved session as the SDK hands it back, or null when there is none */
    public JSONObject loadSession(String appId) {
        if (!isSessionValid()) {
            return null;
        }
        try {
            JSONObject session = new JSONObject();
            session.put("access_token", accessToken);
            session.put("expires_in", String.valueOf((expiresAtMillis - System.currentTimeMillis()) / 1000));
            session.put("openid", openId);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        accessToken = token;
        long seconds;
        try {
            seconds = Long.parseLong(expiresInSeconds);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        expiresAtMillis = System.currentTimeMillis() + seconds * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** Ends the session that setAccessToken/setOpenId gave. */
    public void logout(Context context) {
        accessToken = null;
        expiresAtMillis = 0;
        openId = null;
    }

    /** No QQ screen is ever started, so no result belongs to the SDK. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
