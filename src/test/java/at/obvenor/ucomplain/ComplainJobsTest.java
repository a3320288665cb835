/*
 * Opens UComplainActivity either from chat settings, to report a named account, or in report mode
 * set by an extra, and waits for its five complaint types to load. A type with sub-types opens
 * UComplainDetailActivity, where a reason must be chosen before sending and the same complaint
 * sent again is refused. Another type is sent after a confirm dialog, with no detail screen. In
 * report mode the choice is only returned as the result. The notice page is fetched to check it
 * has content.
 */
package at.obvenor.ucomplain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import at.obvenor.AppTestSupport;
import at.obvenor.R;
import at.obvenor.Ufrend.UChatSettingActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reporting a user, with its types from the stand-in, the detail screen and the notices. */
@RunWith(RobolectricTestRunner.class)
public class ComplainJobsTest {
    private static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Follows the app's own path: the chat settings row starts the complaint screen, which is
     * built from the captured intent. The method returns only once five types have loaded and
     * fails the test otherwise.
     */
    private static UComplainActivity openFromChatSettings(Application app, String respondent) {
        UChatSettingActivity chat = Robolectric.buildActivity(UChatSettingActivity.class,
                new Intent().putExtra("friendAccount", respondent)).setup().get();
        chat.findViewById(R.id.rl_complain).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        UComplainActivity complain = Robolectric.buildActivity(UComplainActivity.class, intent).setup().get();
        ListView types = complain.findViewById(R.id.lv_complain_type);
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() == 5, 10000));
        return complain;
    }

    @Test
    public void aUserIsReportedWithASubTypeOnceAndTheNoticeOpens() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        UComplainActivity complain = openFromChatSettings(app, "someone");
        ListView types = complain.findViewById(R.id.lv_complain_type);
        shadowOf(types).performItemClick(0);                         // 色情低俗: has sub-types
        Intent detailIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(UComplainDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        UComplainDetailActivity detail = Robolectric.buildActivity(UComplainDetailActivity.class, detailIntent).setup().get();

        detail.findViewById(R.id.btn_complain).performClick();        // nothing chosen yet
        assertTrue(toastIs(detail.getString(R.string.select_complain_reason)));
        ListView reasons = detail.findViewById(R.id.lv_complain_type);
        shadowOf(reasons).performItemClick(1);
        detail.findViewById(R.id.btn_complain).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs(detail.getString(R.string.complain_success)), 10000));
        assertEquals(detail.getString(R.string.complain_ok), ((android.widget.Button) detail.findViewById(R.id.btn_complain)).getText().toString());

        // the same complaint again, from a new screen: the server kept the first one
        UComplainDetailActivity again = Robolectric.buildActivity(UComplainDetailActivity.class, detailIntent).setup().get();
        shadowOf((ListView) again.findViewById(R.id.lv_complain_type)).performItemClick(0);
        again.findViewById(R.id.btn_complain).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs(again.getString(R.string.complaint_again)), 10000));

        complain.findViewById(R.id.tv_complain_notice).performClick();
        UComplainNoticeActivity notice = Robolectric.buildActivity(UComplainNoticeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The shadow WebView only records the URL it was asked to load, so the test opens that URL
        // itself and expects an h2 heading in the page.
        String url = shadowOf((WebView) notice.findViewById(R.id.wv_complain_notice)).getLastLoadedUrl();
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h2>"));
    }

    @Test
    public void otherTypesAreConfirmedAndSentWithoutTheDetailScreen() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("pw123456");
        UComplainActivity complain = openFromChatSettings(app, "spammer");
        shadowOf((ListView) complain.findViewById(R.id.lv_complain_type)).performItemClick(4);   // 其他
        // Null here shows that no detail screen was started; the confirm dialog is the only step
        // before sending.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> toastIs(complain.getString(R.string.string_complain_success)), 10000));
    }

    @Test
    public void reportModeReturnsTheChosenTypeAndSendsNothing() {
        Application app = AppTestSupport.app();
        // The user name is written straight into the private preferences instead of signing in.
        app.getSharedPreferences("at.obvenor", 0).edit().putString("userName", "nobody").commit();
        UComplainActivity report = Robolectric.buildActivity(UComplainActivity.class,
                new Intent().putExtra("activity_type", "activity_report")).setup().get();
        ListView types = report.findViewById(R.id.lv_complain_type);
        assertTrue(AppTestSupport.idleUntil(() -> types.getAdapter().getCount() == 5, 10000));
        shadowOf(types).performItemClick(3);                         // 垃圾广告
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertTrue(report.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // Row 3 gives ctId "4", so the returned id is not the row index, and it comes back as a
        // string extra.
        assertEquals("4", shadowOf(report).getResultIntent().getStringExtra("ctId"));
    }
}
