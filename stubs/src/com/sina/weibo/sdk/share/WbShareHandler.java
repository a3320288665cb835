// Stand-in for the Weibo SDK 4.x's WbShareHandler (com.sina.weibo.sdk, not served). The real one hands
// the message to the Weibo app; here it is not installed, so nothing is shared (the app registers no
// share callback, so the message is only logged as not sent).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public WbShareHandler(Activity activity) {
    }

    public boolean registerApp() {
        return false;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Log.w("WbShareHandler", "Weibo is not installed: message not shared");
    }
}
