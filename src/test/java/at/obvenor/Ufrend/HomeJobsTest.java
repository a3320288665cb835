/*
 * Checks the home shell under Robolectric. A signed-in user gets VIP properties from the pay
 * system, switches tabs, and opens each album line and side-menu line, while a guest is refused.
 * home builds UHomeActivity with isRunService set. tabIntent recovers the intent a tab holds, and
 * assertOpens clicks each view id in a table and checks the class of the next started activity.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TabHost;

import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.Limagegroup.LALLGroupActivity;
import at.obvenor.Limagegroup.LCloudActivity;
import at.obvenor.Limagegroup.LLocalActivity;
import at.obvenor.Limagegroup.LMyConnectionActivity;
import at.obvenor.Limagegroup.LRecordActivity;
import at.obvenor.Limagegroup.LTimeLineActivity;
import at.obvenor.lpay.LMyWalletActivity;
import at.obvenor.lpay.LVIPCenterActivity;
import at.obvenor.usetting.UAccountSettingActivity;
import at.obvenor.usetting.UHelpCenterActivity;
import at.obvenor.usetting.USettingActivity;

import at.obvenor.AppTestSupport;
import at.obvenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The home shell: tabs, side menu, VIP properties. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Built with isRunService true, the same extra the login path gives home.
     */
    private static UHomeActivity home() {
        Intent intent = new Intent(AppTestSupport.app(), UHomeActivity.class);
        intent.putExtra("isRunService", true);
        return Robolectric.buildActivity(UHomeActivity.class, intent).setup().get();
    }

    /**
     * Pulls the content intent stored for the tagged tab out of Robolectric's shadow tab spec.
     */
    static Intent tabIntent(TabHost tabs, String tag) {
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(tag));
        return spec.getContentAsIntent();
    }

    /**
     * Each line pairs a view id with an activity class. Clicks run in table order, and each is
     * checked against the next started activity in turn. A click that started nothing would
     * therefore be compared with a later click's intent, or fail on null.
     */
    private static void assertOpens(Activity screen, Object[][] lines) {
        for (Object[] line : lines) {
            screen.findViewById((Integer) line[0]).performClick();
            Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
            assertEquals(((Class<?>) line[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void tabsSwitchAndTheMenuOpensItsScreens() throws Exception {
        AppTestSupport.signIn("pw123456");
        UHomeActivity home = home();
        TabHost tabs = home.getTabHost();
        // the VIP properties come from the pay system after its login
        SharedPreferences props = home.getSharedPreferences("userPropertySP", 0);
        // The properties arrive asynchronously, and the wait ends once videoTime reads 10. If it
        // times out, the assertion message shows every stored property.
        boolean got = AppTestSupport.idleUntil(() -> props.getInt("videoTime", 0) == 10, 10000);
        assertTrue(props.getAll().toString(), got);
        assertEquals("0.00", props.getString("userRemainCount", ""));   // the balance the pay screens show: a new account's 0
        // A new account is not VIP, so the VIP flag stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.vip_flag_iv).getVisibility());
        assertEquals("MAIN_ACTIVITY", tabs.getCurrentTabTag());
        home.findViewById(R.id.home_tab_share).performClick();
        assertEquals("SHARE_ACTIVITY", tabs.getCurrentTabTag());
        home.findViewById(R.id.home_tab_albums).performClick();
        assertEquals("ALBUMS_ACTIVITY", tabs.getCurrentTabTag());
        // Robolectric's TabHost keeps the tab's intent and starts no child: start it as the tab would
        Activity albums = Robolectric.buildActivity(LRecordActivity.class, tabIntent(tabs, "ALBUMS_ACTIVITY")).setup().get();
        Object[][] albumLines = {{R.id.record_cloud_line, LCloudActivity.class}, {R.id.record_local_line, LLocalActivity.class},
                {R.id.record_groups_line, LALLGroupActivity.class}, {R.id.record_timeline_line, LTimeLineActivity.class},
                {R.id.record_connection_line, LMyConnectionActivity.class}};
        assertOpens(albums, albumLines);
        home.findViewById(R.id.home_tab_main).performClick();
        assertEquals("MAIN_ACTIVITY", tabs.getCurrentTabTag());


        // the side menu's lines open their screens
        Object[][] lines = {{R.id.vip_center_line, LVIPCenterActivity.class}, {R.id.my_wallet_line, LMyWalletActivity.class},
                {R.id.nick_tv, UAccountSettingActivity.class}, {R.id.help_line, UHelpCenterActivity.class},
                {R.id.setting_line, USettingActivity.class}};
        assertOpens(home, lines);
        // Unlike the other menu lines, share opens a ShareDialog instead of an activity.
        home.findViewById(R.id.share_line).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void aGuestIsRefusedTheMenuAndTheOtherTabs() {
        // No signIn here, so home runs as a guest.
        UHomeActivity home = home();
        home.findViewById(R.id.my_wallet_line).performClick();
        // A guest's menu click only shows the refusal toast and starts nothing.
        assertEquals(home.getString(R.string.u_cannot_open_this), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The share tab is not selected. The current tab stays MAIN_ACTIVITY and a dialog is shown
        // instead.
        home.findViewById(R.id.home_tab_share).performClick();
        assertEquals("MAIN_ACTIVITY", home.getTabHost().getCurrentTabTag());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
