package at.obvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Stamped photo and video (CameraCaptureActivity) and the voice stamp (VoiceRecordDialog) from the capture tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StampJobsTest.DeviceCamera.class)
public class StampJobsTest {
    /** Robolectric's camera, with a 16:9 preview as phones offer, whose picture callback gets a real JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject Camera real;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            if (params.get("preferred-preview-size-for-video") == null) {
                params.set("preferred-preview-size-for-video", "1920x1080");
                params.set("preview-size-values", "640x480,1280x720,1920x1080");
                params.set("picture-size-values", "1920x1080,1440x1440");
            }
            return params;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    static String ask(String path, String... form) {
        try {
            return AppTestSupport.post(AppTestSupport.MAIN + path, "", form);
        } catch (Exception e) {
            return "";
        }
    }

    static void await(BooleanSupplier condition) {
        assertTrue(AppTestSupport.idleUntil(condition, 10000));
    }

    /** The capture tab with a title and its place, its shoot button tapped: the camera screen it starts. */
    static CameraCaptureActivity shoot(String title) {
        MainActivity main = CaptureJobsTest.captureTab();
        main.findViewById(R.id.location_line).performClick();
        TextView place = main.findViewById(R.id.location_tv);
        await(() -> place.getText().toString().contains("北京"));
        ((EditText) main.findViewById(R.id.editTextOther)).setText(title);
        main.findViewById(R.id.buttonVideo).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(CameraCaptureActivity.class, started[0].intent).setup().get();
    }

    static String qrOf(File picture) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aStampedPhotoIsSavedSnapshottedAndUploaded() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        CameraCaptureActivity camera = shoot("城楼");
        camera.findViewById(R.id.toggleRecording_button).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.finish_photo_iv).getVisibility());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);
        String tag = saved[0].getName().replaceAll("^AT(\\d{17})\\.JPG$", "$1");
        String name = user + "_" + tag + ".JPG";
        // the QR code drawn on the picture carries the time, the user and the title
        String code = qrOf(saved[0]);
        assertTrue(code, code.startsWith("时空印拍摄Time=" + tag) && code.endsWith("&User=" + user + "&Other=城楼?P"));
        await(() -> "Y".equals(ask("isFileUploaded", "fileName", name)) && ShadowToast.shownToastCount() == 2);
        String snapshot = ask("getSnapshot", "fileName", name);
        assertTrue(snapshot, snapshot.contains("北京") && snapshot.contains("Other\\u003d%E5%9F%8E%E6%A5%BC?P"));
        await(() -> camera.findViewById(R.id.finish_photo_iv).getVisibility() == View.GONE);
    }
}
