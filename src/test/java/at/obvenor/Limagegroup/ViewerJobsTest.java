/*
 * Drives the cloud album into the picture viewer under Robolectric and checks the info popup that
 * a long press opens. CloudJobsTest.openAlbum opens the album, a picture tile is tapped, and the
 * intent that tap started is replayed into a real LImageShowActivity. The popup is then read from
 * the viewer's private field by reflection, because the test has no other handle on it.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen viewer over cloud pictures (LImageShowActivity) and its info popup (ImageInfoPopup). */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    @Test
    public void albumPictureOpensInTheViewerWithItsInfo() throws Exception {
        Application app = AppTestSupport.app();
        // openAlbum receives this array, and the test later uses names[2] as the view tag of the
        // tapped picture's page, so the array must reach index 2.
        String[] names = new String[3];
        LCloudActivity cloud = CloudJobsTest.openAlbum(names, 3);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        // the oldest picture, the one shot at a place
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.photo_iv).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LImageShowActivity.class.getName(), intent.getComponent().getClassName());
        // The test expects adapter row 4 to open the viewer at picture index 2, so in this album
        // the list rows and the picture indexes differ.
        assertEquals(2, intent.getIntExtra("position", -1));
        LImageShowActivity viewer = Robolectric.buildActivity(LImageShowActivity.class, intent).setup().get();
        // a long press on the picture shows its info
        AppTestSupport.idleUntil(() -> false, 500);
        // The condition above never holds, so that line only idles the main looper for 500 ms,
        // which lets the pager build its pages before the tagged view is searched for.
        viewer.findViewById(R.id.viewPager).findViewWithTag(names[2]).performLongClick();
        java.lang.reflect.Field field = LImageShowActivity.class.getDeclaredField("popup");
        field.setAccessible(true);
        // popup is a private field of the viewer, and reading it after the long press yields the
        // window that the press created.
        PopupWindow popup = (PopupWindow) field.get(viewer);
        TextView creator = popup.getContentView().findViewById(R.id.creator_tv);
        TextView place = popup.getContentView().findViewById(R.id.locationTextView);
        TextView title = popup.getContentView().findViewById(R.id.titleTextView);
        // The place text arrives later than the other fields, so it is polled for up to 10 s, and
        // title and creator are checked only once it is there.
        assertTrue(AppTestSupport.idleUntil(() -> place.getText().toString().contains("天安门"), 10000));
        assertTrue(title.getText().toString().contains("title2"));
        assertTrue(creator.getText().length() > 0);
    }
}
