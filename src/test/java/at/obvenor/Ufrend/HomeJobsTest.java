package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TabHost;

import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.lpay.LMyWalletActivity;
import at.obvenor.lpay.LVIPCenterActivity;
import at.obvenor.usetting.UAccountSettingActivity;
import at.obvenor.usetting.UHelpCenterActivity;
import at.obvenor.usetting.USettingActivity;

import at.obvenor.AppTestSupport;
import at.obvenor.MyloginActivity;
import at.obvenor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home shell: tabs, side menu, VIP properties. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static UHomeActivity home() {
        Intent intent = new Intent(AppTestSupport.app(), UHomeActivity.class);
        intent.putExtra("isRunService", true);
        return Robolectric.buildActivity(UHomeActivity.class, intent).setup().get();
    }

    @Test
    public void tabsSwitchAndTheMenuOpensItsScreens() throws Exception {
        AppTestSupport.signIn("pw123456");
        UHomeActivity home = home();
        TabHost tabs = home.getTabHost();
        assertEquals("MAIN_ACTIVITY", tabs.getCurrentTabTag());
        home.findViewById(R.id.home_tab_share).performClick();
        assertEquals("SHARE_ACTIVITY", tabs.getCurrentTabTag());
        home.findViewById(R.id.home_tab_albums).performClick();
        assertEquals("ALBUMS_ACTIVITY", tabs.getCurrentTabTag());
        home.findViewById(R.id.home_tab_main).performClick();
        assertEquals("MAIN_ACTIVITY", tabs.getCurrentTabTag());

        // the VIP properties come from the pay system after its login
        SharedPreferences props = home.getSharedPreferences("userPropertySP", 0);
        assertTrue(AppTestSupport.idleUntil(() -> props.getInt("videoTime", 0) == 15, 10000));
        assertEquals(View.GONE, home.findViewById(R.id.vip_flag_iv).getVisibility());

        // the side menu's lines open their screens
        Object[][] lines = {{R.id.vip_center_line, LVIPCenterActivity.class}, {R.id.my_wallet_line, LMyWalletActivity.class},
                {R.id.nick_tv, UAccountSettingActivity.class}, {R.id.help_line, UHelpCenterActivity.class},
                {R.id.setting_line, USettingActivity.class}};
        for (Object[] line : lines) {
            home.findViewById((Integer) line[0]).performClick();
            assertEquals(((Class<?>) line[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.share_line).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }
}
