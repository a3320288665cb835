// Stand-in for the app's JNI bridge to OpenCV (opencvjni.MyJni; the native library is not available):
// canny computed in plain Java. The picture is scaled so that its longer side is 200 (the size
// Camera2Controller.toBinaryBits packs; a picture no larger stays as it is), then Canny's method runs on
// its grey values: Gaussian blur, Sobel gradient, thinning to the local maxima, and hysteresis between
// a low and a high threshold. Result: one byte per pixel, row-major, 255 on an edge and 0 elsewhere.
package opencvjni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MyJni {
    private static final int BOUNDARY = 200;
    private static final int LOW_THRESHOLD = 50;
    private static final int HIGH_THRESHOLD = 150;

    public static byte[] canny(String imagePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        int imageWidth = bounds.outWidth;
        int imageHeight = bounds.outHeight;
        if (imageWidth <= 0 || imageHeight <= 0) {
            // nothing to read: no edges, at the largest size the packer can ask for
            return new byte[BOUNDARY * BOUNDARY];
        }
        int width = imageWidth;
        int height = imageHeight;
        if (imageWidth > BOUNDARY || imageHeight > BOUNDARY) {
            if (imageWidth > imageHeight) {
                width = BOUNDARY;
                height = (int) (BOUNDARY * ((float) imageHeight / (float) imageWidth));
            } else {
                height = BOUNDARY;
                width = (int) (BOUNDARY * ((float) imageWidth / (float) imageHeight));
            }
        }
        if (width <= 0 || height <= 0) {
            return new byte[0];
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (imageWidth / (decode.inSampleSize * 2) >= width && imageHeight / (decode.inSampleSize * 2) >= height) {
            decode.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(imagePath, decode);
        if (source == null) {
            return new byte[width * height];
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] grey = new float[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = 0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff);
        }
        float[] smooth = gaussian(grey, width, height);

        // Sobel gradient, |gx| + |gy| as its magnitude
        float[] magnitude = new float[width * height];
        int[] direction = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float gx = at(smooth, width, height, x + 1, y - 1) + 2 * at(smooth, width, height, x + 1, y)
                        + at(smooth, width, height, x + 1, y + 1) - at(smooth, width, height, x - 1, y - 1)
                        - 2 * at(smooth, width, height, x - 1, y) - at(smooth, width, height, x - 1, y + 1);
                float gy = at(smooth, width, height, x - 1, y + 1) + 2 * at(smooth, width, height, x, y + 1)
                        + at(smooth, width, height, x + 1, y + 1) - at(smooth, width, height, x - 1, y - 1)
                        - 2 * at(smooth, width, height, x, y - 1) - at(smooth, width, height, x + 1, y - 1);
                int i = y * width + x;
                magnitude[i] = Math.abs(gx) + Math.abs(gy);
                double angle = Math.toDegrees(Math.atan2(gy, gx));
                if (angle < 0) {
                    angle += 180;
                }
                // 0: horizontal gradient, 1: 45 degrees, 2: vertical, 3: 135 degrees
                direction[i] = angle < 22.5 || angle >= 157.5 ? 0 : angle < 67.5 ? 1 : angle < 112.5 ? 2 : 3;
            }
        }

        // keep only the maxima along the gradient
        float[] thin = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int dx = 0, dy = 0;
                switch (direction[i]) {
                    case 0: dx = 1; break;
                    case 1: dx = 1; dy = 1; break;
                    case 2: dy = 1; break;
                    default: dx = -1; dy = 1; break;
                }
                float m = magnitude[i];
                if (m >= at(magnitude, width, height, x + dx, y + dy) && m > at(magnitude, width, height, x - dx, y - dy)) {
                    thin[i] = m;
                }
            }
        }

        // hysteresis: strong pixels and the weak ones joined to them
        byte[] edges = new byte[width * height];
        int[] stack = new int[width * height];
        for (int start = 0; start < thin.length; start++) {
            if (thin[start] <= HIGH_THRESHOLD || edges[start] != 0) {
                continue;
            }
            int top = 0;
            stack[top++] = start;
            edges[start] = (byte) 255;
            while (top > 0) {
                int i = stack[--top];
                int x = i % width, y = i / width;
                for (int ny = y - 1; ny <= y + 1; ny++) {
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                            continue;
                        }
                        int n = ny * width + nx;
                        if (edges[n] == 0 && thin[n] > LOW_THRESHOLD) {
                            edges[n] = (byte) 255;
                            stack[top++] = n;
                        }
                    }
                }
            }
        }
        return edges;
    }

    /** 5x5 Gaussian, sigma 1.4, edges clamped */
    private static float[] gaussian(float[] in, int width, int height) {
        float[] kernel = {2, 4, 5, 4, 2, 4, 9, 12, 9, 4, 5, 12, 15, 12, 5, 4, 9, 12, 9, 4, 2, 4, 5, 4, 2};
        float[] out = new float[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sum = 0;
                for (int ky = -2; ky <= 2; ky++) {
                    for (int kx = -2; kx <= 2; kx++) {
                        sum += kernel[(ky + 2) * 5 + kx + 2] * at(in, width, height, x + kx, y + ky);
                    }
                }
                out[y * width + x] = sum / 159f;
            }
        }
        return out;
    }

    private static float at(float[] values, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return values[y * width + x];
    }
}
