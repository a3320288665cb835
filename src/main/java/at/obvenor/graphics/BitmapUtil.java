package at.obvenor.graphics;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    /**
     * The bytes of a share thumbnail: the bitmap as PNG. The source is recycled when asked to.
     */
    public static byte[] toThumbData(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
