/*
 * Exercises the place, radius, type and time modes of LSearchActivity against pictures uploaded
 * with the cloud seeding helpers. searchFor opens the search with a word already typed. listed and
 * replied wait for the loading dialog of the latest search to close before reading results. Radius
 * changes are driven through the seek bar's own listener: start tracking, set progress, stop
 * tracking. Results around a place appear in the map strip after the load-more line is clicked.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.LMyViewClass.ZoomRecyclerView;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Search by place and radius (picked on LSelectLocationActivity, results on the map), by time and by type. */
@RunWith(RobolectricTestRunner.class)
public class SearchModesJobsTest {
    static LSearchActivity searchFor(Application app, String word) {
        LSearchActivity search = SearchJobsTest.open(app);
        ((TextView) search.findViewById(R.id.searchEditText)).setText(word);
        return search;
    }

    /** Waits for the search's reply (its loading dialog closes); the files listed, the footer not counted. */
    static int listed(LSearchActivity search) {
        replied();
        RecyclerView results = search.findViewById(R.id.recyclerView);
        // Subtracts the footer row; for example, two pictures give an item count of 3, and listed
        // returns 2.
        return results.getAdapter().getItemCount() - 1;
    }

    static void replied() {
        // Needs a dialog to have been shown already; otherwise getLatestDialog returns null and
        // this check throws.
        assertTrue(AppTestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    @Test
    public void placeAndRadiusFindThePicturesAroundOnTheMap() throws Exception {
        Application app = AppTestSupport.app();
        String word = "广场" + Long.toString(System.nanoTime(), 36);
        String user = AppTestSupport.signIn("pass1234");
        // one at the device's fix, one about 1 km north of it, one far away
        double[] lats = {39.908692, 39.9177, 30.25};
        for (int i = 0; i < 3; i++) {
            // The index inside the stamp gives each upload a distinct time, and the index suffix
            // gives each a distinct title.
            String name = CloudSeed.upload(user, "2024031" + i + "100000000", "jpg", CloudSeed.jpeg(Color.CYAN), word + i, "地点" + i, lats[i], 116.397477)[0];
            AppTestSupport.post(SearchJobsTest.FLAG, TokenHelper.loadToken(), "fileName", name, "isPublic", "true");
        }
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = searchFor(app, word);
        search.onClickLocation(search.findViewById(R.id.all_title));
        search.findViewById(R.id.loc_select_tv).performClick();
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        LSelectLocationActivity picker = Robolectric.buildActivity(LSelectLocationActivity.class, pick).setup().get();
        // The condition is never true, so this simply runs the looper for 1.5 s, giving the picker
        // time to get its fix; the result is ignored.
        AppTestSupport.idleUntil(() -> false, 1500);
        picker.findViewById(R.id.sure_reset_loc_tv).performClick();
        // Robolectric doesn't deliver the picker's result on its own, so it is handed back by
        // hand.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        replied();
        // the map shows the one within 200 m
        assertEquals(View.VISIBLE, search.findViewById(R.id.load_more_rl).getVisibility());
        search.findViewById(R.id.load_more_line).performClick();
        RecyclerView strip = search.findViewById(R.id.map_recycle_view);
        // At the default 200 m only the picture at the fix is in range.
        assertEquals(1, strip.getAdapter().getItemCount());

        // the radius widened to 2 km: the second one too
        SeekBar radius = search.findViewById(R.id.radius_sb);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(radius).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(radius);
        // Progress is set between the start and stop callbacks, as a drag would; the stop callback
        // is what starts the new search.
        radius.setProgress(30);
        drag.onStopTrackingTouch(radius);
        replied();
        // The one about 1 km away now fits inside 2 km, while the far one stays out.
        assertTrue(AppTestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void typeAndTimeFiltersNarrowTheResults() throws Exception {
        Application app = AppTestSupport.app();
        String word = "山水" + Long.toString(System.nanoTime(), 36);
        SearchJobsTest.seed(word);
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = searchFor(app, word);
        search.onClickFilter(search.findViewById(R.id.filter_tv));
        search.findViewById(R.id.picture_tv).performClick();
        search.findViewById(R.id.sure_filter_tv).performClick();
        // The two public seeded pictures match; the private one never does.
        assertEquals(2, listed(search));

        search.onClickFilter(search.findViewById(R.id.filter_tv));
        search.findViewById(R.id.video_tv).performClick();
        search.findViewById(R.id.sure_filter_tv).performClick();
        // All seeded files are pictures, so a video filter lists none.
        assertEquals(0, listed(search));

        // pictures again, from a day after they were shot
        search.onClickFilter(search.findViewById(R.id.filter_tv));
        search.findViewById(R.id.picture_tv).performClick();
        // Sets the start date to the day after the seeded stamps, which excludes all three.
        LocalAlbumJobsTest.pick(search, R.id.startTime_tv, 2024, 3, 8);
        search.findViewById(R.id.sure_filter_tv).performClick();
        assertEquals(0, listed(search));
    }

    @Test
    public void aRadiusChosenWhileASearchRunsIsSearched() throws Exception {
        Application app = AppTestSupport.app();
        String user = AppTestSupport.signIn("pass1234");
        // one at the point, one about 1 km north of it
        double[] lats = {31.2304, 31.2394};
        for (int i = 0; i < 2; i++) {
            String name = CloudSeed.upload(user, "2024032" + i + "100000000", "jpg", CloudSeed.jpeg(Color.CYAN), "码头" + i, "码头" + i, lats[i], 121.4737)[0];
            AppTestSupport.post(SearchJobsTest.FLAG, TokenHelper.loadToken(), "fileName", name, "isPublic", "true");
        }
        AppTestSupport.signIn("pass1234");
        Intent intent = new Intent(app, LSearchActivity.class);
        // These extras make the activity search around the given point as soon as it opens, hence
        // the wait at replied.
        intent.putExtra("searchEnable", true);
        intent.putExtra("latitude", lats[0]);
        intent.putExtra("longitude", 121.4737);
        LSearchActivity search = Robolectric.buildActivity(LSearchActivity.class, intent).setup().get();
        replied();
        // a 200 m search again, and while it runs the radius is widened to 2 km
        SeekBar radius = search.findViewById(R.id.radius_sb);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(radius).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(radius);
        // A stop with no change repeats the 200 m search; first holds that search's loading
        // dialog.
        drag.onStopTrackingTouch(radius);
        Dialog first = ShadowDialog.getLatestDialog();
        drag.onStartTrackingTouch(radius);
        radius.setProgress(30);
        drag.onStopTrackingTouch(radius);
        replied();
        // The earlier search must not leave its dialog open, and the strip count of 2 proves the
        // later 2 km radius won.
        assertFalse(first.isShowing());
        search.findViewById(R.id.load_more_line).performClick();
        RecyclerView strip = search.findViewById(R.id.map_recycle_view);
        assertTrue(AppTestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void zoomingOutOfTheDaysRemovesEachDateRowWhereItIs() throws Exception {
        Application app = AppTestSupport.app();
        String word = "日历" + Long.toString(System.nanoTime(), 36);
        String user = AppTestSupport.signIn("pass1234");
        // two pictures shot on two days
        for (int i = 1; i <= 2; i++) {
            String name = CloudSeed.upload(user, "2024040" + i + "100000000", "jpg", CloudSeed.jpeg(Color.GREEN), word + i, "西湖", 30.25, 120.15)[0];
            AppTestSupport.post(SearchJobsTest.FLAG, TokenHelper.loadToken(), "fileName", name, "isPublic", "true");
        }
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = searchFor(app, word);
        search.onClickSearch(search.findViewById(R.id.search_tv));
        assertEquals(2, listed(search));
        ZoomRecyclerView results = search.findViewById(R.id.recyclerView);
        // Zooms in before the observer is registered, so only the removals caused by zooming back
        // out are recorded.
        results.getZoomChangeListener().zoomChange(true);
        List<Integer> removed = new ArrayList<>();
        results.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start);
            }
        });
        // date rows at 0 and 2: the second is at 1 once the first is gone
        results.getZoomChangeListener().zoomChange(false);
        // Each date row must be removed at its current index: 0, then 1 for the row that started
        // at 2. Original indices would give 0, 2.
        assertEquals(Arrays.asList(0, 1), removed);
    }
}
