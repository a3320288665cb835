// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): a shared web page.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
    public String actionUrl;
    public String description;
    public String title;
    private Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        thumbImage = bitmap;
    }
}
