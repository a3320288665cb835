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

/** The album's place filter; a class of its own, so that it starts in a fresh JVM (see pom). */
@RunWith(RobolectricTestRunner.class)
public class CloudPlaceJobsTest {
    @Test
    public void placePickedOnTheMapFiltersTheAlbum() throws Exception {
        Application app = AppTestSupport.app();
        LCloudActivity cloud = CloudJobsTest.openAlbum(new String[3], 3);
        cloud.findViewById(R.id.loc_select_tv).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        LSelectLocationActivity picker = Robolectric.buildActivity(LSelectLocationActivity.class, pick).setup().get();
        AppTestSupport.idleUntil(() -> false, 1500);
        // the map centred on the device's fix; this place is picked
        picker.findViewById(R.id.sure_reset_loc_tv).performClick();
        assertTrue(picker.isFinishing());
        Intent place = shadowOf(picker).getResultIntent();
        assertEquals(39.9087, place.getDoubleExtra("latitude", 0), 0.001);
        shadowOf(cloud).receiveResult(pick, android.app.Activity.RESULT_OK, place);
        // only the picture shot there, within the first radius (200 m)
        TextView count = cloud.findViewById(R.id.groupShow_totalCount);
        assertTrue(AppTestSupport.idleUntil(() -> count.getText().toString().equals("共1个文件"), 10000));
    }
}
