/*
 * Tests uploading recordings from the local image viewer and downloading files from the cloud
 * album, all through the upload dialog and its rows. The helpers write a short M4A file to
 * external storage along with its code row in the local database, open the viewer on a page, tap
 * upload, and read each row's status text. Tests poll that status with AppTestSupport.idleUntil,
 * then ask the server whether a file name is marked uploaded.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Limagegroup.cloud.CloudFileHelper;
import at.obvenor.Ufrend.FileCodeDbHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Upload and download (UploadDialog) from the local viewer and the cloud album. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    /** An M4A header that plays for the given seconds (ftyp, then moov/mvhd at timescale 1000). */
    static byte[] m4a(int seconds) {
        // The buffer is 132 bytes: the 16-byte ftyp box, the 8-byte moov header, and a 108-byte
        // mvhd box. Of the mvhd fields, only version, two times, timescale and duration are
        // written; the rest stays zero. For seconds 10, the duration is 10000 at timescale 1000.
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108);
        b.putInt(16).put("ftypM4A ".getBytes()).putInt(0);
        // The moov size of 116 covers its own 8-byte header plus the mvhd box, so a parser walking
        // box sizes finds mvhd right after the moov header.
        b.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    /** A recording on the device with its code row, as the voice stamp leaves it; returns its path. */
    static String recording(Application app, String user, String stamp, int seconds) throws Exception {
        // The file is named from the stamp, while the database row is keyed by user, underscore
        // and stamp; the server is later asked about that keyed name.
        File file = new File(Environment.getExternalStorageDirectory(), "AT" + stamp + ".m4a");
        Files.write(file.toPath(), m4a(seconds));
        String code = "时空印录制Time=" + stamp + "&Stamp=" + stamp + "1&User=" + user + "&Other=录音?A";
        new FileCodeDbHelper(app, "atimespace_codepic", null).insertFile(user + "_" + stamp + ".m4a", code, "", String.valueOf(file.length()), "", "", "N", "");
        return file.getPath();
    }

    /** Opens the local viewer on the files at the given page and taps upload; returns the dialog's rows. */
    static RecyclerView upload(Application app, int position, String... paths) {
        Intent intent = new Intent(app, LLocalImageShowActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("dataList", new ArrayList<>(Arrays.asList(paths)));
        LLocalImageShowActivity viewer = Robolectric.buildActivity(LLocalImageShowActivity.class, intent).setup().get();
        // The side-menu handler is called directly with the upload button, and the dialog it opens
        // is picked up as the latest dialog.
        viewer.onClickSideMenu(viewer.findViewById(R.id.upload_iv));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.recycle_view);
    }

    /**
     * Returns an empty string while the row is not yet bound, so polling can compare it before the
     * list has laid out that row.
     */
    static String rowText(RecyclerView rows, int i) {
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.speed_tv)).getText().toString();
    }

    @Test
    public void recordingsUploadFromTheViewer() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        String first = recording(app, user, "20240306100000000", 10);
        String second = recording(app, user, "20240306110000000", 5);
        // the viewer uploads the page shown
        RecyclerView rows = upload(app, 1, first, second);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(AppTestSupport.idleUntil(() -> rowText(rows, 0).equals("上传成功"), 10000));
        assertEquals("Y", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", user + "_20240306110000000.m4a"));
        assertEquals("N", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", user + "_20240306100000000.m4a"));
        // the same file again: already there
        RecyclerView again = upload(app, 0, second);
        assertTrue(AppTestSupport.idleUntil(() -> rowText(again, 0).equals(app.getString(R.string.file_have_uploaded)), 10000));
    }

    @Test
    public void overTheRecordingQuotaShowsLimited() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        // 31 minutes is 1860 seconds, written as a duration of 1860000 at timescale 1000. The row
        // must show the limit message, and the server must keep the file marked not uploaded.
        RecyclerView rows = upload(app, 0, recording(app, user, "20240306120000000", 31 * 60));
        assertTrue(AppTestSupport.idleUntil(() -> rowText(rows, 0).equals("上传文件数量已达上限"), 10000));
        TextView result = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.result_tv);
        assertTrue(result.getText().toString().endsWith(app.getString(R.string.mi_verify)));
        assertEquals("N", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", user + "_20240306120000000.m4a"));
    }

    @Test
    public void selectedCloudFilesDownload() throws Exception {
        String[] names = new String[3];
        LCloudActivity cloud = CloudJobsTest.openAlbum(names, 3);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        // A long press enters selection mode; the short idle lets that take effect before the
        // second item's checkbox is tapped.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo_iv).performLongClick();
        AppTestSupport.idleUntil(() -> false, 300);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.picSelect_cb).performClick();
        cloud.findViewById(R.id.download_RL).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view);
        assertTrue(AppTestSupport.idleUntil(() -> rowText(rows, 0).equals("下载成功"), 10000));
        // The downloaded file for the second album name must match the red JPEG byte for byte.
        assertArrayEquals(CloudSeed.jpeg(java.awt.Color.RED), Files.readAllBytes(CloudFileHelper.Companion.getCloudFile(names[1]).toPath()));
    }

    @Test
    public void aFailedDownloadRetriedFromItsRowIsCountedOnce() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pass1234");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // a cloud name the server does not hold: every download of it fails
        Dialog dialog = new at.obvenor.LCustomClass.dialog.UploadDialog(host, null, Arrays.asList("nobody_20240306130000000.jpg"));
        dialog.show();
        RecyclerView rows = dialog.findViewById(R.id.recycle_view);
        TextView result = dialog.findViewById(R.id.result_tv);
        String once = 1 + app.getString(R.string.download_failed);
        assertTrue(AppTestSupport.idleUntil(() -> result.getText().toString().equals(once), 10000));
        // Tapping the failed row twice retries it. After two seconds of idling, the summary must
        // still count one failure, so a retried item is not counted again.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.idleUntil(() -> false, 2000);
        assertEquals(once, result.getText().toString());
    }
}
