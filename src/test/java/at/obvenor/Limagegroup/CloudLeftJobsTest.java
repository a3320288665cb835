/*
 * Tests the cloud album's map mode and its time filter against the server. The map test uploads
 * three located files: two about 30 m apart and one about 7 km north. It checks the strip of files
 * in view, a tap on the pair, a drag that brings the far file in, and a tap that opens it. The
 * time filter test picks dates through the wheel dialog and checks the count and a refused end
 * date.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Lwheel.WheelView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud album's map mode over several located files, and its time filter. */
@RunWith(RobolectricTestRunner.class)
public class CloudLeftJobsTest {
    /**
     * Converts the point from CoordType.COMMON into the map's coordinates and projects it to the
     * screen. It then sends a down and an up 10 ms apart at that spot, raised by up pixels.
     */
    static void tap(MapView map, double lat, double lng, float up) {
        LatLng at = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(new LatLng(lat, lng)).convert();
        Point p = map.getMap().getProjection().toScreenLocation(at);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - up, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y - up, 0));
    }

    @Test
    @Config(qualifiers = "w320dp-h900dp")
    public void mapModeGroupsTwoNearFilesAndKeepsAFarOneApart() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        double[][] at = {{39.9087, 116.3975}, {39.9089, 116.3977}, {39.972, 116.3976}};
        for (int i = 0; i < 3; i++) {
            // Stamps fall on 1, 2 and 3 March 2024, so the far file is named with the 20240303
            // stamp.
            CloudSeed.upload(user, "2024030" + (i + 1) + "120000000", "jpg", CloudSeed.jpeg(Color.BLUE), "t" + i, "地" + i, at[i][0], at[i][1]);
        }
        LCloudActivity cloud = Robolectric.buildActivity(LCloudActivity.class, new Intent(app, LCloudActivity.class)).setup().get();
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共3个文件"), 10000));
        cloud.findViewById(R.id.show_mode_iv).performClick();
        // Switches to map mode, then clicks the load-more control.
        cloud.findViewById(R.id.load_more_rl).performClick();
        RecyclerView strip = cloud.findViewById(R.id.map_recycle_view);
        // the near pair in view, the far one north of it
        assertTrue(AppTestSupport.idleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2, 10000));
        MapView map = cloud.findViewById(R.id.baidu_mv);
        // Taps the midpoint of the near pair, where the toast must count both files.
        tap(map, (at[0][0] + at[1][0]) / 2, (at[0][1] + at[1][1]) / 2, 0);
        assertEquals("有2个文件", ShadowToast.getTextOfLatestToast());
        // dragged down, the far one shows on its own
        float[] ys = {300, 320, 600, 900, 900};
        for (int i = 0; i < ys.length; i++) {
            // Action codes 0, 2, 2, 2, 1 are down, three moves and up. Together they make a drag
            // at x 160 from y 300 to 900 over 80 ms, pulling the map downward.
            map.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 4 ? 1 : 2, 160, ys[i], 0));
        }
        // After the drag, only the far file is in view.
        assertTrue(AppTestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 1, 2000));
        tap(map, at[2][0], at[2][1], 10);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(LImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the file list and a position that must point at the far file.
        assertEquals(user + "_20240303120000000.jpg", viewer.getStringArrayListExtra("dataList").get(viewer.getIntExtra("position", -1)));
    }

    static void pick(LCloudActivity cloud, int id, int year, int month, int day) {
        cloud.findViewById(id).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        int[] wheels = {R.id.yearwheel, R.id.monthwheel, R.id.daywheel, R.id.hourwheel, R.id.minutewheel, R.id.secondwheel};
        // Wheel indexes count years from 2016 and months and days from 1, with the time at zero;
        // for example, 2024-03-02 gives 8, 2, 1.
        int[] at = {year - 2016, month - 1, day - 1, 0, 0, 0};
        for (int i = 0; i < wheels.length; i++) {
            ((WheelView) d.findViewById(wheels[i])).setCurrentItem(at[i]);
        }
        d.findViewById(R.id.confirm_tv).performClick();
        // Lets the dialog's confirm settle for 200 ms; the condition never holds.
        AppTestSupport.idleUntil(() -> false, 200);
    }

    @Test
    public void timeFilterNarrowsTheAlbumAndRefusesAnEndBeforeTheStart() throws Exception {
        Application app = AppTestSupport.app();
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        ((View) cloud.findViewById(R.id.filter_tv).getParent()).performClick();
        pick(cloud, R.id.startTime_tv, 2024, 3, 2);
        assertEquals("2024-03-02 00:00:00", ((TextView) cloud.findViewById(R.id.startTime_tv)).getText().toString());
        cloud.findViewById(R.id.sure_filter_tv).performClick();
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        // From 2 March on, only the two 5 March files remain.
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共2个文件"), 10000));
        pick(cloud, R.id.endTime_tv, 2024, 3, 1);
        // An end of 1 March, before the start, is refused with a toast, and the end field keeps
        // its default text from the resources.
        assertEquals(app.getString(2131756041), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(2131755798), ((TextView) cloud.findViewById(R.id.endTime_tv)).getText().toString());
    }
}
