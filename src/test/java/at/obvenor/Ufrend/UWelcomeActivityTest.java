/*
 * Drives the launcher intent into UWelcomeActivity under Robolectric and waits through the start's
 * update check until the guide pager appears. It then pages to the last guide page and taps the
 * start view. The test passes only if that tap starts MyloginActivity and finishes the welcome
 * screen.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import at.obvenor.AppTestSupport;
import at.obvenor.MyloginActivity;
import at.obvenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher's first screen. */
@RunWith(RobolectricTestRunner.class)
public class UWelcomeActivityTest {
    @Test
    public void firstRunShowsTheGuidePagesAndTheLastLeadsToLogin() {
        Application app = AppTestSupport.app();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the welcome screen is live before any polling
        // begins.
        UWelcomeActivity welcome = Robolectric.buildActivity(UWelcomeActivity.class, launcher).setup().get();

        // the update check answers from the stand-in, then the guide shows
        assertTrue(AppTestSupport.idleUntil(() -> welcome.findViewById(R.id.vp_guide) != null, 10000));
        ViewPager guide = welcome.findViewById(R.id.vp_guide);
        assertEquals(3, guide.getAdapter().getCount());
        // Index 2 is the last of the three pages; tv_start is looked for only after paging there,
        // with a shorter wait than the update check.
        guide.setCurrentItem(2);
        AppTestSupport.idleUntil(() -> welcome.findViewById(R.id.tv_start) != null, 2000);
        welcome.findViewById(R.id.tv_start).performClick();

        // Robolectric only records started activities, so the login screen is checked through the
        // intent taken from the application's queue.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MyloginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
