/*
 * Runs the stamped capture flows end to end under Robolectric and checks each result on disk, in
 * local tables and on the server through ask. The flows are a photo or a video taken on the
 * capture tab's camera screen and a voice clip from its record dialog. The DeviceCamera shadow
 * advertises preview and picture sizes and hands takePicture a real JPEG, so saved photos can be
 * decoded and their QR code read back with zxing. shoot builds the home screen, then the tab, and
 * returns the camera screen the tab launches; recordVoice opens the voice dialog the same way.
 * recorderOf exposes the dialog's MediaRecorder shadow for its state, limit and output path.
 * Server replies and toasts arrive asynchronously, so checks go through await.
 */
package at.obvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.Limagegroup.LLocalActivity;
import at.obvenor.Limagegroup.LRecordActivity;
import at.obvenor.Lvideo.CameraSizeUtils;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.UHomeActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Stamped photo and video (CameraCaptureActivity) and the voice stamp (VoiceRecordDialog) from the capture tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StampJobsTest.DeviceCamera.class)
public class StampJobsTest {
    /** Robolectric's camera, with a 16:9 preview as phones offer, whose picture callback gets a real JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The real Camera behind this shadow, passed back to the JPEG callback as the camera that
         * took the picture.
         */
        @RealObject Camera real;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // The sizes are filled in only when no preferred video size is set. Each list holds
            // 16:9 entries, and the picture sizes also offer the square 1440×1440 that the 1:1
            // ratio picks.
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
            // The frame takes the currently selected picture size, for example 1440×1440 once the
            // 1:1 ratio is chosen, which the settings test reads back from the saved file.
            Camera.Size size = getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is invoked; the shutter and raw callbacks are not called.
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    static String ask(String path, String... form) {
        // Any failure of the request gives an empty answer, so polls that compare it with Y keep
        // waiting instead of throwing.
        try {
            return AppTestSupport.post(AppTestSupport.MAIN + path, "", form);
        } catch (Exception e) {
            return "";
        }
    }

    static void await(BooleanSupplier condition) {
        // Idles the main looper until the condition holds and fails the test after 10 s.
        assertTrue(AppTestSupport.idleUntil(condition, 10000));
    }

    /** The capture tab with a title and its place, its shoot button tapped: the camera screen it starts, over the paused tab. */
    static ActivityController<CameraCaptureActivity> shoot(String title) {
        // The home screen is built first so that the capture tab's intent has it as its context.
        UHomeActivity home = Robolectric.buildActivity(UHomeActivity.class, new Intent(AppTestSupport.app(), UHomeActivity.class)).setup().get();
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class, new Intent(home, MainActivity.class)).setup();
        MainActivity main = tab.get();
        // The place row is tapped to turn on location, and the tab's place text is then awaited
        // until it contains the expected place.
        main.findViewById(R.id.location_line).performClick();
        TextView place = main.findViewById(R.id.location_tv);
        await(() -> place.getText().toString().contains("北京"));
        ((EditText) main.findViewById(R.id.editTextOther)).setText(title);
        main.findViewById(R.id.buttonVideo).performClick();
        // A one-slot array lets the lambda below keep the started intent, because a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // The tab is paused because the camera screen now covers it.
        tab.pause();
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Robolectric's camera shadow reports only the cameras registered this way, so camera 0 is
        // added before the camera screen is built.
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(CameraCaptureActivity.class, started[0].intent).setup();
    }

    static String qrOf(File picture) throws Exception {
        // Decodes the saved photo and copies its pixels as ARGB ints for zxing to binarize and
        // read as a QR code; decode throws when no code is found.
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aStampedPhotoIsSavedSnapshottedAndUploaded() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        CameraCaptureActivity camera = shoot("城楼").get();
        camera.findViewById(R.id.toggleRecording_button).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.finish_photo_iv).getVisibility());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);
        // Saved photos are named AT plus a 17-digit stamp plus .JPG. The regex keeps the digits,
        // and the server's name for the file is the user, an underscore, those digits and .JPG.
        String tag = saved[0].getName().replaceAll("^AT(\\d{17})\\.JPG$", "$1");
        String name = user + "_" + tag + ".JPG";
        // the QR code drawn on the picture carries the time, the user and the title
        String code = qrOf(saved[0]);
        assertTrue(code, code.startsWith("时空印拍摄Time=" + tag) && code.endsWith("&User=" + user + "&Other=城楼?P"));
        // Waits both for the server to report the upload and for a second toast before the
        // snapshot is read.
        await(() -> "Y".equals(ask("isFileUploaded", "fileName", name)) && ShadowToast.shownToastCount() == 2);
        String snapshot = ask("getSnapshot", "fileName", name);
        assertTrue(snapshot, snapshot.contains("北京") && snapshot.contains("Other\\u003d%E5%9F%8E%E6%A5%BC?P"));
        // The finish icon shown after the shot must hide again once the save and upload are done.
        await(() -> camera.findViewById(R.id.finish_photo_iv).getVisibility() == View.GONE);
        // the local album, opened from the albums tab, lists it
        LRecordActivity record = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        record.findViewById(R.id.record_local_line).performClick();
        LLocalActivity local = Robolectric.buildActivity(LLocalActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        // The count label is polled until it shows the one-file text.
        await(() -> ((TextView) local.findViewById(R.id.countFile_tv)).getText().toString().equals("共1个文件"));
    }

    @Test
    public void aVideoSegmentStopsAtTheVipLimitAndItsFileIsSnapshotted() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        ActivityController<CameraCaptureActivity> screen = shoot("长城");
        CameraCaptureActivity camera = screen.get();
        camera.findViewById(R.id.cameraModel).performClick();
        // The mode tap is checked through the label text.
        assertEquals("录像", ((TextView) camera.findViewById(R.id.currentVideo)).getText().toString());
        camera.findViewById(R.id.toggleRecording_button).performClick();
        TextView time = camera.findViewById(R.id.RecordingTimeText);
        assertEquals(View.VISIBLE, time.getVisibility());
        // At the default level the segment limit is 10 s; the VIP test later expects 30 at level
        // 2.
        assertEquals(10, camera.maxDuration);
        // The timer hides when the segment reaches its limit, so this wait covers the whole
        // segment in looper time.
        await(() -> time.getVisibility() == View.GONE);
        // Robolectric has no GL or MediaCodec to encode frames: the finished file is handed to the listener as the encoder does
        File video = new File(CameraCaptureActivity.cameraDir, "AT" + System.currentTimeMillis() + ".mp4");
        video.getParentFile().mkdirs();
        // Only a short ftyp fragment is written, which is enough for a file to exist at the path
        // given to the listener.
        Files.write(video.toPath(), "....ftypisom".getBytes());
        // RecordingFinishListener is an inner class, so it is created on this camera instance.
        camera.new RecordingFinishListener().onRecordingStopped(video.getPath());
        // The display name is built from the label that the activity keeps for this recording.
        String name = ShareUrlParser.buildDisplayName(camera.mediaInfo.label);
        assertTrue(name, name.startsWith(user + "_") && name.endsWith(".MP4"));
        // a segment stopped at the limit is followed by the next one, half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        FileCodeDbHelper album = new FileCodeDbHelper(camera, "atimespace_codepic", null);
        // The finished segment is expected as one row in the local file-code table.
        await(() -> album.listAll().size() == 1);
        // The video's snapshot ends the encoded title with ?V.
        assertTrue(ask("getSnapshot", "fileName", name).contains("Other\\u003d%E9%95%BF%E5%9F%8E?V"));
        // The screen is paused, stopped and destroyed so that the segment started after the limit
        // ends with the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aPhotoTakenOverThreeMinutesAfterTheCameraOpenedIsDiscarded() {
        Intent intent = new Intent(AppTestSupport.app(), CameraCaptureActivity.class).putExtra("timeSub", "0")
                .putExtra("userName", "u1").putExtra("strOther", "晚了").putExtra("strOtherContent", "");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup().get();
        // recordStartTime is static. Moving it back by 181000 ms puts the shot 181 s after the
        // camera opened, one second past three minutes.
        CameraCaptureActivity.recordStartTime -= 181000;
        camera.findViewById(R.id.toggleRecording_button).performClick();
        assertEquals(camera.getString(R.string.record_photo_invalid), ShadowToast.getTextOfLatestToast());
        // No photo may be written, so the camera folder stays empty.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles().length);
    }

    @Test
    public void theSettingsSwitchAutoUploadAndRatioAndThePlaceTakesANearbyPlace() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        CameraCaptureActivity camera = shoot("牌楼").get();
        // The settings entry is found by its text, and the first match opens the settings dialog.
        CaptureJobsTest.withText(camera, "设置").get(0).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Auto-upload is toggled here, and the last line of the test expects the server to answer
        // N.
        settings.findViewById(R.id.st_auto_upload).performClick();
        // Location is already checked because shoot tapped the place row on the capture tab.
        assertTrue(((Checkable) settings.findViewById(R.id.st_location)).isChecked());
        // the place, on since the capture tab turned it on, offers the nearby places once located
        TextView place = camera.findViewById(R.id.locationText);
        await(place::hasOnClickListeners);
        place.performClick();
        ListView pois = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The shadow has to populate the list before its rows exist as children.
        shadowOf(pois).populateItems();
        pois.getChildAt(1).performClick();
        // Row 1's address is read after the tap and must end the place text.
        String poi = ((TextView) pois.getChildAt(1).findViewById(R.id.address_tv)).getText().toString();
        assertTrue(place.getText().toString().endsWith(poi));
        settings.findViewById(R.id.ratio11_line).performClick();
        // Choosing the 1:1 ratio closes the dialog.
        assertTrue(!settings.isShowing());
        camera.findViewById(R.id.toggleRecording_button).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The 1:1 ratio picks the square 1440×1440 picture size that the shadow offers.
        assertEquals(1440, photo.getWidth());
        assertEquals(1440, photo.getHeight());
        await(() -> camera.findViewById(R.id.finish_photo_iv).getVisibility() == View.GONE);
        // substring(2) drops the AT prefix, which gives the server name of the user, an
        // underscore, the stamp and the extension.
        String name = user + "_" + saved[0].getName().substring(2);
        // The chosen nearby place must reach the snapshot even though the file is not uploaded.
        assertTrue(ask("getSnapshot", "fileName", name).contains(poi));
        assertEquals("N", ask("isFileUploaded", "fileName", name));
    }

    @Test
    public void withTheLocationTurnedOffThePhotoCarriesNoPlace() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        CameraCaptureActivity camera = shoot("无地").get();
        // Waits until the place has been located before the setting is switched.
        await(camera.findViewById(R.id.locationText)::hasOnClickListeners);
        CaptureJobsTest.withText(camera, "设置").get(0).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.st_location).performClick();
        // Turning location off hides the place row on the camera screen.
        assertEquals(View.GONE, camera.findViewById(R.id.location_line).getVisibility());
        settings.dismiss();
        camera.findViewById(R.id.toggleRecording_button).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        String name = user + "_" + saved[0].getName().substring(2);
        await(() -> "Y".equals(ask("isFileUploaded", "fileName", name)) && ShadowToast.shownToastCount() == 2);
        String snapshot = ask("getSnapshot", "fileName", name);
        // The expected place text must be absent, while the encoded title with ?P is still
        // present.
        assertTrue(snapshot, !snapshot.contains("北京") && snapshot.contains("%E6%97%A0%E5%9C%B0?P"));
        await(() -> camera.findViewById(R.id.finish_photo_iv).getVisibility() == View.GONE);
    }

    /** An M4A that plays for the given seconds (ftyp, then moov/mvhd at timescale 1000), as the microphone would leave it. */
    static byte[] m4a(int seconds) {
        // 132 bytes: a 16-byte ftyp box, then a moov box of 8 + 108 bytes whose only child is a
        // 108-byte mvhd.
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108);
        b.putInt(16).put("ftypM4A ".getBytes()).putInt(0);
        b.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        // Version and flags and the creation and modification times are zero. Timescale 1000 and a
        // duration of seconds × 1000 give the length, so m4a(3) stores 3000 for 3 s, and the last
        // 80 bytes stay zero.
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    /** The capture tab switched to voice by a long press, its button tapped: the recording dialog once it records. */
    static VoiceRecordDialog recordVoice(MainActivity main, String title) {
        ((EditText) main.findViewById(R.id.editTextOther)).setText(title);
        // The long press switches the button to voice, and the tap then opens the record dialog.
        main.findViewById(R.id.buttonVideo).performLongClick();
        main.findViewById(R.id.buttonVideo).performClick();
        VoiceRecordDialog dialog = main.recordDialog;
        // The mic row shows once recording runs, and the helper waits for it before returning.
        await(() -> dialog.findViewById(R.id.mic_line).getVisibility() == View.VISIBLE);
        return dialog;
    }

    static ShadowMediaRecorder recorderOf(VoiceRecordDialog dialog) {
        // The dialog's recorder is private, so reflection fetches it for Robolectric's shadow,
        // which reports its state, limit and output path.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(dialog, "recorder"));
    }

    @Test
    public void aVoiceStampIsRecordedSnapshottedAndUploaded() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        MainActivity main = CaptureJobsTest.captureTab();
        VoiceRecordDialog dialog = recordVoice(main, "钟声");
        ShadowMediaRecorder recorder = recorderOf(dialog);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // 30000 ms is the default voice limit; the VIP test expects 60000 at level 2.
        assertEquals(30000, recorder.getMaxDuration());
        File clip = new File(recorder.getOutputPath());
        // A three-second M4A is written at the recorder's output path.
        Files.write(clip.toPath(), m4a(3));
        // Thread.sleep lets real clock time pass, which idling the looper does not advance.
        Thread.sleep(1100);
        dialog.findViewById(R.id.dialog_line).performClick();
        // Right after the stop tap the tip shows the saving text, and the recorder is released
        // within the next 500 ms of looper time.
        assertEquals(main.getString(R.string.file_saving), ((TextView) dialog.findViewById(R.id.recordingTip_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        await(() -> main.getString(R.string.upload_succ).equals(ShadowToast.getTextOfLatestToast()));
        // The server name drops the two-letter prefix of the clip's file name.
        String name = user + "_" + clip.getName().substring(2);
        assertEquals("Y", ask("isFileUploaded", "fileName", name));
        assertTrue(ask("getSnapshot", "fileName", name).contains("Other\\u003d%E9%92%9F%E5%A3%B0?A"));
    }

    @Test
    public void aVipOfLevelTwoRecordsLongerVideoSegmentsAndVoiceClips() throws Exception {
        AppTestSupport.signIn("pw123456");
        MainActivity main = CaptureJobsTest.captureTab();
        SharedPreferences props = main.getSharedPreferences("userPropertySP", 0);
        // The stored video limit reaching 10 shows that the user properties have loaded, and level
        // 2 is written only after that.
        await(() -> props.getInt("videoTime", 0) == 10);
        props.edit().putInt("userVIPLevel", 2).commit();
        VoiceRecordDialog dialog = recordVoice(main, "会员");
        ShadowMediaRecorder recorder = recorderOf(dialog);
        // Level 2 doubles the voice limit from 30000 to 60000 ms.
        assertEquals(60000, recorder.getMaxDuration());
        // a clip cancelled is dropped, not posted
        dialog.findViewById(R.id.cancel_iv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the cancel the dialog is closed and the recorder's output file no longer exists.
        assertTrue(!dialog.isShowing() && !new File(recorder.getOutputPath()).exists());
        Intent intent = new Intent(main, CameraCaptureActivity.class).putExtra("timeSub", "0");
        // A camera screen opened after the change reads level 2 and allows 30 s segments instead
        // of 10.
        assertEquals(30, Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup().get().maxDuration);
    }

    @Test
    public void aTapWhileTheStampIsLoadingClosesTheVoiceDialogAndRecordsNothing() throws Exception {
        AppTestSupport.signIn("pw123456");
        MainActivity main = CaptureJobsTest.captureTab();
        ((EditText) main.findViewById(R.id.editTextOther)).setText("早了");
        main.findViewById(R.id.buttonVideo).performLongClick();
        main.findViewById(R.id.buttonVideo).performClick();
        VoiceRecordDialog dialog = main.recordDialog;
        // The tap comes before the mic row is shown, while the stamp is still loading.
        dialog.findViewById(R.id.dialog_line).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits until the dialog's stamp field is filled, then idles a further 300 ms before
        // checking that the dialog is closed and the mic row is not visible.
        await(() -> !"".equals(ReflectionHelpers.getField(dialog, "stamp")));
        AppTestSupport.idleUntil(() -> false, 300);
        assertTrue(!dialog.isShowing() && dialog.findViewById(R.id.mic_line).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aSquarePreviewOnACameraWithoutAPreferredVideoSizeKeepsItsPreviewSize() {
        // The parameters come from DeviceCamera, which adds the size lists; the preferred video
        // size is then blanked so that none is given.
        Camera.Parameters params = Camera.open().getParameters();
        params.set("preferred-preview-size-for-video", "");
        params.setPreviewSize(640, 480);
        CameraSizeUtils.chooseBestPreviewSize(params, 1080, 1080);
        // For a 1080×1080 target with no preferred size, the 640×480 preview size must stay.
        assertEquals(640, params.getPreviewSize().width);
    }
}
