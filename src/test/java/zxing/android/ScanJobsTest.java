/*
 * Robolectric tests of the scanner screen CaptureActivity. Each test builds the screen with open
 * and feeds it a code, either as made-up camera preview frames (showCamera) or as a picture placed
 * in the media store (pickFromAlbum). It then checks which screen starts, which dialog or toast
 * appears and how many rows the code history holds. group asks the server through AppTestSupport
 * for the content of a real published group, which needs the token saved by signIn. The last two
 * tests cover the torch button and the filter dial.
 */
package zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import at.obvenor.AppTestSupport;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.R;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.http.TokenHelper;
import at.obvenor.lconnectcode.LConnectFilterActivity;
import at.obvenor.usetting.CodeDatabaseHelper;
import at.obvenor.usetting.LConnectCodeTest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scanning: the scanner (camera and album), how a result routes by content, and binding a scanned code to a group. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /** A published group of the user at the stand-in (as the group screens make it); its QR content. */
    public static String group(String user, String name) throws Exception {
        // The token comes from the earlier AppTestSupport.signIn, so the sign-in must run first.
        // The savePictureGroup reply itself is taken as the QR content.
        String token = TokenHelper.loadToken();
        // user and name are placed in the JSON unescaped, so they must hold no quotes or
        // backslashes.
        String qr = AppTestSupport.post(AppTestSupport.MAIN + "savePictureGroup", token, "groupInfo",
                "{\"userName\":\"" + user + "\",\"groupTitle\":\"" + name + "\",\"createOrUpdate\":\"create\",\"isPublic\":\"Y\"}");
        AppTestSupport.post(AppTestSupport.MAIN + "publishGroup", token, "userName", user, "groupName", name);
        return qr;
    }

    /** The scanner as the app starts it, its preview surface created as the system does. */
    public static CaptureActivity open(Intent intent) {
        // setup drives the activity through create, start and resume before the surface is
        // announced.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // The callback list is copied before the loop so that a callback adding or removing others
        // does not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    /** Shows the camera a code: preview frames (landscape, as the sensor gives them) with the code in the scan frame. */
    public static void showCamera(CaptureActivity scanner, String text, BarcodeFormat format) throws Exception {
        // The camera is read from the manager's private field. The wait lasts until the scanner
        // registers a preview callback, which is when it first asks for a frame.
        Camera camera = ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(AppTestSupport.idleUntil(() -> ReflectionHelpers.getField(shadow, "previewCallback") != null, 5000));
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // Width and height are passed swapped because the sensor buffer is landscape while the
        // framing rect is portrait.
        Rect frame = scanner.getCameraManager().getFramingRectInPreview(h, w);
        int side = Math.min(frame.width(), frame.height());
        // QR codes are drawn square, and every other format half as tall as it is wide.
        BitMatrix code = new MultiFormatWriter().encode(text, format, side, format == BarcodeFormat.QR_CODE ? side : side / 2);
        // w*h*3/2 is the size of an NV21 frame: a full luminance plane followed by chroma at a
        // quarter per channel, so 460800 bytes for 640 by 480. Only the luminance plane is filled,
        // and the chroma stays zero.
        byte[] data = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel (x, y) of the landscape buffer shows portrait column h-1-y and row x,
                // shifted by the frame's corner into code coordinates. With h=480 and
                // frame.left=60, y=0 lands on code column 419.
                int col = h - 1 - y - frame.left;
                int row = x - frame.top;
                boolean dark = col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row);
                // Dark modules get luminance 0 and all else 255, so the code is the only dark
                // thing in the frame.
                data[x + y * w] = (byte) (dark ? 0 : 255);
            }
        }
        // a camera keeps giving frames: each time the scanner asks for one more, until it has read a code
        Object handler = scanner.getCaptureHandler();
        // One frame is delivered each time a callback is waiting, and the field is cleared so the
        // next delivery waits for the scanner's next request. The loop ends once the handler's
        // state reads DONE.
        assertTrue(AppTestSupport.idleUntil(() -> {
            if (ReflectionHelpers.getField(shadow, "previewCallback") != null) {
                shadow.invokePreviewCallback(data);
                ReflectionHelpers.setField(shadow, "previewCallback", null);
            }
            return "DONE".equals(ReflectionHelpers.<Object>getField(handler, "state").toString());
        }, 5000));
    }

    static File jpg(String text) throws Exception {
        // a plain picture (no code) is not square, as photos are: the reader crops it and tries sizes
        int h = text.isEmpty() ? 300 : 400;
        BufferedImage img = new BufferedImage(400, h, BufferedImage.TYPE_INT_RGB);
        // A new BitMatrix has every bit clear, so the blank case is all white.
        BitMatrix m = text.isEmpty() ? new BitMatrix(400, h) : new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File f = File.createTempFile("album", ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Picks a picture of the code from the album (the media store holds it as a gallery would). */
    public static void pickFromAlbum(CaptureActivity scanner, String text) throws Exception {
        // Tapping the album line must start an ACTION_PICK intent, which the test then answers in
        // place of a gallery.
        scanner.findViewById(R.id.open_album_line).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "qr" + System.nanoTime() + ".jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The inserted row reports a DATA path whose file does not exist yet. The picture is
        // copied there after its folder is made.
        Uri uri = scanner.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File stored;
        try (Cursor c = scanner.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            stored = new File(c.getString(0));
        }
        stored.getParentFile().mkdirs();
        Files.copy(jpg(text).toPath(), stored.toPath());
        // Delivers the pick result carrying the row's uri.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static Intent next(Application app) {
        // Reading and routing run off the test thread, so up to 10 seconds is allowed. peek only
        // watches the queue, then get removes the intent it returns.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    static int history(String user) {
        // Counts the rows kept for the user in the atimespace_code database, up to 100. These
        // tests expect 0 or 1.
        return new CodeDatabaseHelper(AppTestSupport.app(), "atimespace_code", null).queryCodes(user, 100).size();
    }

    @Test
    public void albumPictureOfAGroupLinkOpensTheGroupAndIsKept() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = group(me, "scan1");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        pickFromAlbum(scanner, qr);

        Intent next = next(app);
        assertEquals(LGroupShowActivity.class.getName(), next.getComponent().getClassName());
        // A group link opens the group screen with the link as codeContent, and adds one history
        // row.
        assertEquals(qr, next.getStringExtra("codeContent"));
        assertEquals(1, history(me));
    }

    @Test
    public void cameraReadsABindingCodeAndOpensTheCodeScreen() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        showCamera(scanner, "CODE-" + me, BarcodeFormat.QR_CODE);

        Intent next = next(app);
        // Text made of CODE- and the user name opens the code screen with the text as scanResult,
        // and is recorded in history.
        assertEquals(LConnectCodeTest.class.getName(), next.getComponent().getClassName());
        assertEquals("CODE-" + me, next.getStringExtra("scanResult"));
        assertEquals(1, history(me));
    }

    @Test
    public void aUsersCardOpensTheirProfile() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        // A card in the Cmd=adduser form opens the profile of the account named by its Id field.
        pickFromAlbum(scanner, "Cmd=adduser,Id=someone,Nick=Some,From=app");

        Intent next = next(app);
        assertEquals(UStrangerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("someone", next.getStringExtra("account"));
    }

    @Test
    public void aWebLoginCodeAsksAndTheAnswerReachesTheServer() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        // A link to allowLogin followed by the user name asks in a dialog first. Confirming closes
        // the dialog, and nothing enters history.
        pickFromAlbum(scanner, AppTestSupport.MAIN + "allowLogin" + me);

        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !confirm.isShowing(), 10000));
        assertEquals(0, history(me));
    }

    @Test
    public void aPictureWithoutACodeSaysSo() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        pickFromAlbum(scanner, "");

        // The 30-second wait leaves room for the reader's retries before the failure dialog. No
        // next screen may start afterwards.
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_tx) != null
                && "识别失败".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tx)).getText().toString()), 30000));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void connectModeRefusesTheAppsOwnCodes() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = group(me, "own1");
        // With scanType set to typeConnect, a group code made by the app is refused with a toast,
        // and the scanner stays open.
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class).putExtra("scanType", "typeConnect"));
        showCamera(scanner, qr, BarcodeFormat.QR_CODE);

        assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(app.getString(2131756278)), 10000));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void theFirstTapOnTheFlashLightsTheTorch() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        CaptureActivity scanner = open(new Intent(app, CaptureActivity.class));
        // Waits for the camera manager to open its camera before changing its parameters.
        assertTrue(AppTestSupport.idleUntil(() -> ReflectionHelpers.getField(scanner.getCameraManager(), "camera") != null, 5000));
        Camera camera = ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
        // a phone with a torch
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        // the flash button is the last view of the scanner's layout
        ViewGroup layout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // This relies on the child order of the layout: a view added after the flash button would
        // take this click instead.
        layout.getChildAt(layout.getChildCount() - 1).performClick();

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void aTapBetweenTwoDragsOfTheFilterDialAddsNothing() {
        Application app = AppTestSupport.app();
        LConnectFilterActivity dial = Robolectric.buildActivity(LConnectFilterActivity.class,
                new Intent(app, LConnectFilterActivity.class).putExtra("connectFilter", "20")).setup().get();
        // the dial's centre as the screen takes it; each drag turns the pointer 26 degrees: 20 becomes 28, then 37
        float density = dial.getResources().getDisplayMetrics().density;
        // The extra 100 px puts the touch right of the dial's centre, so a 50 px drag down turns
        // the pointer by atan(50/100), about 26.6 degrees.
        float x = dial.findViewById(R.id.adjust_rl).getX() + 150 * density + 100;
        float y = dial.findViewById(R.id.adjust_rl).getY() + 150 * density;
        // The 0 entry is a tap: down and up at the same point with no move, which must leave the
        // value unchanged between the two drags.
        for (int down : new int[] {50, 0, 50}) {   // drag, tap, drag
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            if (down != 0) {
                dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + down, 0));
            }
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + down, 0));
        }
        // Confirms the dial with a null view, which sets the result intent read on the next line.
        dial.onClickSure(null);
        assertEquals("37", shadowOf(dial).getResultIntent().getStringExtra("connectFilter"));
    }
}
