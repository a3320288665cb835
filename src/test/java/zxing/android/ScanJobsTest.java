package zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import at.obvenor.AppTestSupport;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    static String group(String user, String name) throws Exception {
        String token = TokenHelper.loadToken();
        String qr = AppTestSupport.post(AppTestSupport.MAIN + "savePictureGroup", token, "groupInfo",
                "{\"userName\":\"" + user + "\",\"groupTitle\":\"" + name + "\",\"createOrUpdate\":\"create\",\"isPublic\":\"Y\"}");
        AppTestSupport.post(AppTestSupport.MAIN + "publishGroup", token, "userName", user, "groupName", name);
        return qr;
    }

    static File jpg(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File f = File.createTempFile("album", ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    static void pickFromAlbum(CaptureActivity scanner, File picture) {
        scanner.findViewById(R.id.open_album_line).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = scanner.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        android.database.Cursor c = scanner.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File stored = new File(c.getString(0));
        c.close();
        stored.getParentFile().mkdirs();
        try {
            java.nio.file.Files.copy(picture.toPath(), stored.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void albumPictureOfAGroupLinkOpensTheGroup() throws Exception {
        Application app = AppTestSupport.app();
        String me = AppTestSupport.signIn("pw123456");
        String qr = group(me, "scan1");
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup().get();
        pickFromAlbum(scanner, jpg(qr));
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LGroupShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(qr, next.getStringExtra("codeContent"));
    }
}
