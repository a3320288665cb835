package zxing.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Runs on the DecodeThread. A DECODE message carries one preview frame (YUV data in obj, width
 * in arg1, height in arg2); the frame is turned upright, the scan frame is cut out and read.
 * The result goes back to the capture handler with a small image of what was read.
 */
final class DecodeHandler extends Handler {

    static final int DECODE = 1;
    static final int QUIT = 2;

    private final CaptureActivity activity;
    private final MultiFormatReader multiFormatReader;
    private boolean running = true;

    DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case QUIT:
                running = false;
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        if (data != null && data.length >= width * height) {
            // The sensor delivers landscape frames to a portrait screen: the luminance plane is
            // turned a quarter clockwise so that it matches what the user sees.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            source = buildLuminanceSource(rotated, height, width);
        }
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // nothing found in this frame
            } finally {
                multiFormatReader.reset();
            }
        }

        Handler handler = activity.getCaptureHandler();
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(handler, CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            int[] pixels = source.renderThumbnail();
            Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            bundle.putParcelable(CaptureActivityHandler.BARCODE_BITMAP, thumbnail);
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(handler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }

    /** The scan frame's part of an upright frame, or the whole frame when no scan frame is known. */
    private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = activity.getCameraManager().getFramingRectInPreview(width, height);
        if (rect == null) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
