/*
 * Opens the map screen for one file's coordinates and checks the two ways out of it. The walking
 * route falls back to a web link when no map app is installed, and a search can be started from
 * that place. Both launches are read from the application's queue of started activities in the
 * order in which they were made.
 */
package at.obvenor.Limagegroup.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import at.obvenor.AppTestSupport;
import at.obvenor.Limagegroup.LSearchActivity;
import at.obvenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A file's place on the map (LMapLocationActivity): navigation and "search here". */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    @Test
    public void placeOnTheMapNavigatesAndSearchesAround() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pass1234");
        Intent intent = new Intent(app, LMapLocationActivity.class);
        intent.putExtra("latitude", 30.25);
        intent.putExtra("longitude", 120.15);
        intent.putExtra("coorType", "gcj02");
        intent.putExtra("locationStr", "西湖");
        intent.putExtra("cloudFileName", "someone_20240301120000000.jpg");
        LMapLocationActivity map = Robolectric.buildActivity(LMapLocationActivity.class, intent).setup().get();
        // The condition never holds, so this line only idles the main looper for 1.5 s before any
        // button is used.
        AppTestSupport.idleUntil(() -> false, 1500);

        // no map app installed: the web route to the file's place, from the device's fix
        map.findViewById(R.id.walk_bt).performClick();
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The link puts longitude before latitude, so the extras 30.25 and 120.15 must appear as
        // to=120.15,30.25.
        assertTrue(route.getDataString(), route.getDataString().startsWith("https://uri.amap.com/navigation?to=120.15,30.25,"));
        assertTrue(route.getDataString().contains("mode=walk"));

        // The handler is called directly with no view, in place of a tap.
        map.goToSearch(null);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(LSearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("searchEnable", false));
        assertEquals(30.25, search.getDoubleExtra("latitude", 0), 1e-9);
    }
}
