/*
 * Tests the cloud album against the server using three uploaded pictures. openAlbum seeds the
 * uploads, saves the column count and opens the album the way the albums tab does. The tests then
 * check date grouping and deletion, month grouping at eight columns, the public and type filters,
 * and the VIP gate on extending storage.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.obvenor.lpay.capability.LCloudCapPayActivity;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;

/** The cloud album (LCloudActivity), opened from the third home tab. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /** Signs in, uploads three pictures shot on two days, opens the album from the albums tab. */
    static LCloudActivity openAlbum(String[] names, int columns) throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        // Saved before the album opens, since the column count decides how the album groups its
        // files.
        AppPrefs.setAlbumSpanCount(app, columns);
        // Two stamps fall on 5 March 2024 and one on 1 March; all three share one position, and
        // only the last carries a place name.
        String[] stamps = {"20240305120000000", "20240305130000000", "20240301120000000"};
        for (int i = 0; i < stamps.length; i++) {
            // upload returns an array whose first entry is the stored file name, handed back to
            // the tests through names.
            names[i] = CloudSeed.upload(user, stamps[i], "jpg", CloudSeed.jpeg(Color.RED), "title" + i,
                    i == 2 ? "天安门" : null, 39.908692, 116.397477)[0];
        }
        LRecordActivity record = Robolectric.buildActivity(LRecordActivity.class).setup().get();
        // Clicks the record screen's cloud line, then builds the album from the intent that click
        // started.
        record.findViewById(R.id.record_cloud_line).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        LCloudActivity cloud = Robolectric.buildActivity(LCloudActivity.class, intent).setup().get();
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        // Waits until the album shows its total of 3 files.
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共3个文件"), 10000));
        return cloud;
    }

    @Test
    public void albumGroupsUploadsByDateAndDeletesTheSelected() throws Exception {
        String[] names = new String[3];
        LCloudActivity cloud = openAlbum(names, 3);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        // two day headers, three files, the footer
        assertEquals(6, list.getAdapter().getItemCount());
        // Positions run: header for 5 March (0), that day's two files (1, 2), header for 1 March
        // (3), its file (4), footer (5). So 0 and 3 share the header type.
        assertEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(3));

        // long-press the newest file: select mode with the bottom menu; delete it
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
        first.itemView.findViewById(R.id.photo_iv).performLongClick();
        // Runs the looper for 300 ms; the condition never holds, so this only waits for select
        // mode to settle.
        AppTestSupport.idleUntil(() -> false, 300);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.picSelect_cb).performClick();
        cloud.findViewById(R.id.delete_RL).performClick();
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmButton_add).performClick();
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共2个文件"), 10000));
        // Position 1 held the newest upload, names[1] at 13:00, and the server now answers N for
        // it.
        assertEquals("N", AppTestSupport.post(AppTestSupport.MAIN + "isFileUploaded", "", "fileName", names[1]));
    }

    @Test
    public void eightColumnsGroupByMonth() throws Exception {
        LCloudActivity cloud = openAlbum(new String[3], 8);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        // one March header, three files, the footer
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void filterPanelNarrowsByPublicFlagThenType() throws Exception {
        String[] names = new String[3];
        LCloudActivity cloud = openAlbum(names, 3);
        // Marks only the 1 March file public, directly on the server.
        AppTestSupport.post("https://www.photo-cloud.example:8081/loganalysis/updateFilePublicFlag", at.obvenor.http.TokenHelper.loadToken(),
                "fileName", names[2], "isPublic", "true");
        ((View) cloud.findViewById(R.id.filter_tv).getParent()).performClick();
        // The filter panel opens through the parent of filter_tv; picking public and applying
        // leaves the one public file.
        cloud.findViewById(R.id.file_public_tv).performClick();
        cloud.findViewById(R.id.sure_filter_tv).performClick();
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共1个文件"), 10000));
        // no public video: the filter's empty state
        cloud.findViewById(R.id.video_tv).performClick();
        cloud.findViewById(R.id.sure_filter_tv).performClick();
        View empty = cloud.findViewById(R.id.cloudAll_empty_line);
        assertTrue(AppTestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void extendingStorageNeedsVipLevel3() throws Exception {
        Application app = AppTestSupport.app();
        LCloudActivity cloud = openAlbum(new String[3], 3);
        cloud.findViewById(R.id.extend_cap_tv).performClick();
        // The refusal comes as a toast with its own layout, so its text is read from the textView
        // inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
        assertEquals(app.getString(2131755802), toast.getText().toString());
        // Without the level, no payment screen starts.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Setting the last property to 3 is what lets the same click open the storage payment
        // screen.
        AppPrefs.saveUserProperties(app, 0, 0, 0, 0, 0, 3);
        cloud.findViewById(R.id.extend_cap_tv).performClick();
        assertEquals(LCloudCapPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
