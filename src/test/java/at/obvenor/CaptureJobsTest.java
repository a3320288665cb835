/*
 * Exercises the capture tab against the server. A posted title search shows up as a hot word, and
 * the location line fills in a place. The shoot button then starts the camera screen with the
 * title, the user and nearby place names as extras. A second test makes the shoot authorisation
 * fail with a refused token, expecting the server's toast and no camera. Every wait polls for up
 * to 10 seconds.
 */
package at.obvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.dialog.AddMenuDialog;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.http.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import zxing.android.CaptureActivity;

/** The capture tab (MainActivity): title, hot words, location, shoot authorisation; the camera and voice stamps. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /** The home shell, then its first tab's screen started with the tab's intent. */
    static MainActivity captureTab() {
        // setup() runs the shell through create, start and resume, so it is live before the tab
        // screen is launched with an intent built from it.
        Intent intent = new Intent(AppTestSupport.app(), UHomeActivity.class);
        UHomeActivity home = Robolectric.buildActivity(UHomeActivity.class, intent).setup().get();
        return Robolectric.buildActivity(MainActivity.class, new Intent(home, MainActivity.class)).setup().get();
    }

    /**
     * Pops the application's next started intent and gives its class name, or null when nothing
     * was started; because it pops, each call sees a later start.
     */
    private static String nextStarted() {
        Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void titleHotWordsLocationAndTheShootButtonOpenTheCamera() throws Exception {
        String user = AppTestSupport.signIn("pw123456");
        // A clock suffix of 0 to 999 keeps the word apart from hot words left by earlier runs; for
        // example, a nanoTime ending in 4321 gives 321.
        String word = "长城" + System.nanoTime() % 1000;
        AppTestSupport.post(ApiUrls.getStaticUrl("es/pictures/search"), "", "titleSearch", word);
        MainActivity main = captureTab();
        TextView hot = main.findViewById(R.id.hot_search_tv);
        assertTrue(AppTestSupport.idleUntil(() -> hot.getText().toString().contains(word), 10000));

        main.findViewById(R.id.location_line).performClick();
        TextView place = main.findViewById(R.id.location_tv);
        assertTrue(AppTestSupport.idleUntil(() -> place.getText().toString().contains("北京"), 10000));

        ((EditText) main.findViewById(R.id.editTextOther)).setText("城楼");
        main.findViewById(R.id.buttonVideo).performClick();
        // A one-element array lets the polling lambda keep the intent it pops, since a captured
        // local must stay effectively final.
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        assertTrue(AppTestSupport.idleUntil(() -> (camera[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 10000));
        assertEquals(CameraCaptureActivity.class.getName(), camera[0].intent.getComponent().getClassName());
        assertEquals("城楼", camera[0].intent.getStringExtra("strOther"));
        assertEquals(user, camera[0].intent.getStringExtra("userName"));
        assertTrue(camera[0].intent.getStringArrayListExtra("poiNameList").contains("天安门"));
        // the title went into the history that the title field offers
        main.findViewById(R.id.editTextOther).performClick();
        // Opening the field lists earlier titles, so the text appears in more than one view once
        // the shot's title was stored.
        assertTrue(withText(main, "城楼").size() > 1);

        // scan, connect code and the add menu
        withText(main, "扫一扫").get(0).performClick();
        // Consumes the scanner's intent so the connect check below reads the intent started after
        // it.
        assertEquals(CaptureActivity.class.getName(), nextStarted());
        main.findViewById(R.id.connect_line).performClick();
        Intent connect = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals("typeConnectSelect", connect.getStringExtra("scanType"));
        withText(main, "更多").get(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddMenuDialog);
    }

    @Test
    public void aRefusedShootAuthorisationShowsTheServersMessageAndOpensNoCamera() throws Exception {
        AppTestSupport.signIn("pw123456");
        MainActivity main = captureTab();
        // The token is replaced after the screen is set up, so only the shoot authorisation
        // request carries a token the server refuses.
        TokenHelper.saveToken("expired");
        main.findViewById(R.id.buttonVideo).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    static ArrayList<View> withText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
