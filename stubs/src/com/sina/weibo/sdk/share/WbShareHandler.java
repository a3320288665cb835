// Stand-in for the Weibo SDK 4.x's WbShareHandler (com.sina.weibo.sdk, not served). The real one hands
// the message to the Weibo app; here it is not installed, so nothing is shared, and as the app registers
// no share callback the SDK's own message tells the user so.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return false;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(activity, "微博未安装", Toast.LENGTH_SHORT).show());
    }
}
