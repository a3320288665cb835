/*
 * Builds a square QR code bitmap from text with ZXing, encoding the text as UTF-8. Set modules
 * take the given color and all others are opaque white.
 */
package at.obvenor;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class QrCodeGenerator
{
    public static Bitmap createQrBitmap(String text, int size, int color) throws WriterException
    {
        // encode text into QR code data with a fixed size
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");// 设置字符编码
        MultiFormatWriter writer = new MultiFormatWriter();
        // ZXing scales the code to the requested size, so width and height are read back from the
        // matrix rather than assumed.
        BitMatrix qrBitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hst);
        int width = qrBitMatrix.getWidth();// The width of the matrix
        int height = qrBitMatrix.getHeight();// The height of the matrix
        int[] pixels = new int[width * height];
        // 下面这里按照二维码的算法，逐个生成二维码的图片，
        // 两个for循环是图片横列扫描的结果
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules use the caller's color; unset ones become opaque white, 0xffffffff.
                if (qrBitMatrix.get(x, y)) {
                    pixels[y * width + x] = color;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        // 生成二维码图片的格式
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
