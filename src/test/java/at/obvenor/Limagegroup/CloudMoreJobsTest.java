/*
 * Tests three more behaviours of the album opened by CloudJobsTest.openAlbum: a pull-down that
 * shows storage in use, pinch gestures that step the column count, and map mode over the three
 * uploads.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud album's storage panel, pinch for columns, and its map mode. */
@RunWith(RobolectricTestRunner.class)
public class CloudMoreJobsTest {
    /**
     * Sends a single-pointer event to the album screen at x 20.
     */
    static void touch(LCloudActivity cloud, int action, float y) {
        cloud.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, y, 0));
    }

    @Test
    public void pullingDownShowsTheStorageInUse() throws Exception {
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        // Down at 300, moves to 450 and 1300, up at 1300: a long downward pull from near the top.
        touch(cloud, MotionEvent.ACTION_DOWN, 300);
        touch(cloud, MotionEvent.ACTION_MOVE, 450);
        touch(cloud, MotionEvent.ACTION_MOVE, 1300);
        touch(cloud, MotionEvent.ACTION_UP, 1300);
        TextView pictures = cloud.findViewById(R.id.pic_count_tv);
        assertTrue(AppTestSupport.idleUntil(() -> {
            // Each poll advances the main looper 100 ms, so the panel's delayed work runs before
            // the texts are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return pictures.getText().toString().startsWith("3/");
        }, 10000));
        // Counts read used over limit: 3 pictures and no videos.
        assertTrue(((TextView) cloud.findViewById(R.id.video_count_tv)).getText().toString().startsWith("0/"));
    }

    @Test
    public void pinchingStepsTheColumnsAndGroupsByMonthAtEight() throws Exception {
        Application app = AppTestSupport.app();
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        LocalAlbumJobsTest.pinchIn(cloud);
        // One pinch takes 3 columns to 6; files still group by day, so the album keeps 6 rows.
        assertEquals(6, AppPrefs.getAlbumSpanCount(app));
        assertEquals(6, list.getAdapter().getItemCount());
        LocalAlbumJobsTest.pinchIn(cloud);
        // A second pinch reaches 8, where grouping turns monthly and the rows drop to 5.
        assertEquals(8, AppPrefs.getAlbumSpanCount(app));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void mapModeClustersTheLocatedFiles() throws Exception {
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        cloud.findViewById(R.id.show_mode_iv).performClick();
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.baidu_mv).getVisibility());
        cloud.findViewById(R.id.load_more_rl).performClick();
        RecyclerView strip = cloud.findViewById(R.id.map_recycle_view);
        // All three uploads share one position, so the strip holds a single entry.
        assertTrue(AppTestSupport.idleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 1, 10000));
    }
}
