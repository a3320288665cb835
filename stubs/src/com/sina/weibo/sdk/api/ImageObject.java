// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk, not served): a shared picture, by path or bitmap.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public String imagePath;
    private Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
