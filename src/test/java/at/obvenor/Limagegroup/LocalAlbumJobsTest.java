package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.util.SinglePictureLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import zxing.qrcode.QrCodeEncoder;

/** Local album: files taken in the app, listed, filtered, viewed and played. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumJobsTest {

    /** A photo as the camera leaves it: AT<time>.JPG in the camera folder with its code stamped, and its rows. */
    static File seedPhoto(Application app, String user, String time, double lat, double lon, String place) throws Exception {
        String code = "时空印拍摄Time=" + time + "&Stamp=" + time + "&User=" + user + "&Other=" + place + "?P";
        Bitmap photo = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(90, 140, 200));
        canvas.drawBitmap(QrCodeEncoder.encodeSmallQrBitmap(code), 60, 60, null);
        File dir = new File(MediaFiles.cameraDir);
        dir.mkdirs();
        File file = new File(dir, "AT" + time + ".JPG");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String name = user + "_" + time + ".JPG";
        String security = lat == 0 ? "{}" : "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"location\":\"" + place + "\"}";
        new FileCodeDbHelper(app, "atimespace_codepic", null).insertFile(name, code, "", String.valueOf(file.length()),
                security, "", "N", "");
        SinglePictureLoader.saveCodePicture(app, name, user);
        return file;
    }

    @Test
    public void localAlbumListsTheFilesByDayFromTheThirdTab() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pw123456");
        seedPhoto(app, user, "20240301101010123", 30.60, 114.30, "武汉");
        seedPhoto(app, user, "20240301111111456", 30.61, 114.31, "武汉");
        seedPhoto(app, user, "20240415090909789", 0, 0, "");

        LRecordActivity record = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        record.findViewById(R.id.record_local_line).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        LLocalActivity local = Robolectric.buildActivity(LLocalActivity.class, open).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> ((TextView) local.findViewById(R.id.countFile_tv)).getText().length() > 0, 10000));
        assertEquals("共3个文件", ((TextView) local.findViewById(R.id.countFile_tv)).getText().toString());
        RecyclerView grid = local.findViewById(R.id.recyclerView);
        assertEquals(5, grid.getAdapter().getItemCount() - 1);
    }
}
