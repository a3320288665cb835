// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop; the served 2.2.0 needs the old support
// library). It crops without asking: the largest centred area of the requested aspect ratio, turned
// upright by the picture's EXIF orientation, scaled down to fit the maximum size, written as a JPEG at
// the requested quality to the output Uri. Result: RESULT_OK with the output Uri and size, or
// UCrop.RESULT_ERROR with the error.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops with no screen at all, unlike uCrop's UCropActivity, where the user moves and zooms the
 * picture in the frame before confirming. Here the area is the largest centred one of the
 * requested aspect ratio, or the whole picture when no ratio is set. onCreate does the work on a
 * background thread, then posts setResult and finish back to the main thread. The caller's
 * onActivityResult gets RESULT_OK with the output Uri and size, or UCrop.RESULT_ERROR with the
 * thrown error.
 */
public class UCropActivity extends Activity {
    private static final int DEFAULT_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Intent result = new Intent();
            int resultCode;
            try {
                Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
                int[] size = crop(request, output);
                result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
                result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, size[0]);
                result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, size[1]);
                resultCode = RESULT_OK;
            } catch (Exception | OutOfMemoryError e) {
                result.putExtra(UCrop.EXTRA_ERROR, e);
                resultCode = UCrop.RESULT_ERROR;
            }
            int code = resultCode;
            main.post(() -> {
                setResult(code, result);
                finish();
            });
        }, "ucrop").start();
    }

    // a file Uri is read from (and the result written to) its path, as uCrop does; others go through the content resolver
    private InputStream open(Uri input) throws IOException {
        return "file".equals(input.getScheme()) ? new FileInputStream(input.getPath()) : getContentResolver().openInputStream(input);
    }

    private int[] crop(Intent request, Uri output) throws IOException {
        Uri input = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        if (input == null || output == null) {
            throw new IOException("no input or output Uri");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(input)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + input);
        }
        int degrees = 0;
        try (InputStream in = open(input)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (IOException ignored) {
            // no EXIF: the picture stays as it is
        }
        boolean turned = degrees == 90 || degrees == 270;
        int uprightWidth = turned ? bounds.outHeight : bounds.outWidth;
        int uprightHeight = turned ? bounds.outWidth : bounds.outHeight;

        // the largest centred area of the aspect ratio, in the upright picture
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        float ratio = ratioX > 0 && ratioY > 0 ? ratioX / ratioY : (float) uprightWidth / uprightHeight;
        int cropWidth = uprightWidth;
        int cropHeight = Math.round(cropWidth / ratio);
        if (cropHeight > uprightHeight) {
            cropHeight = uprightHeight;
            cropWidth = Math.round(cropHeight * ratio);
        }
        cropWidth = Math.max(1, Math.min(cropWidth, uprightWidth));
        cropHeight = Math.max(1, Math.min(cropHeight, uprightHeight));

        // scaled down, never up, to fit the maximum size
        int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight));
        }
        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));

        // decode only as finely as the result needs
        int sample = 1;
        while (cropWidth / (sample * 2) >= outWidth && cropHeight / (sample * 2) >= outHeight) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap source;
        try (InputStream in = open(input)) {
            source = BitmapFactory.decodeStream(in, null, decode);
        }
        if (source == null) {
            throw new IOException("cannot decode " + input);
        }
        if (degrees != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(degrees);
            Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
            if (upright != source) {
                source.recycle();
            }
            source = upright;
        }
        float toSource = (float) source.getWidth() / uprightWidth;
        int width = Math.max(1, Math.min(source.getWidth(), Math.round(cropWidth * toSource)));
        int height = Math.max(1, Math.min(source.getHeight(), Math.round(cropHeight * toSource)));
        Rect area = new Rect((source.getWidth() - width) / 2, (source.getHeight() - height) / 2, 0, 0);
        area.right = area.left + width;
        area.bottom = area.top + height;
        Bitmap cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
        Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

        if ("file".equals(output.getScheme()) && output.getPath() != null) {
            File parent = new File(output.getPath()).getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
        }
        int quality = request.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_QUALITY);
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output)) {
            if (out == null || !result.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot write " + output);
            }
        }
        return new int[]{result.getWidth(), result.getHeight()};
    }
}
