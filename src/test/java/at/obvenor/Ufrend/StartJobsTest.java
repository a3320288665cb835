/*
 * Runs the app's start path from UWelcomeActivity under Robolectric, along with the
 * account-conflict and clock checks. launch skips the first-run navigation and builds the welcome
 * screen from the package's launcher intent. Robolectric records started services without running
 * them, so tests find the UChatService intent and create the service by hand. They follow each
 * started activity in turn through AccountJobsTest.nextActivity, wait with
 * AppTestSupport.idleUntil for server replies, and check saved preferences, dialogs and the next
 * screen.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import at.obvenor.AccountJobsTest;
import at.obvenor.AppTestSupport;
import at.obvenor.MainActivity;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The start after the first run: a saved account logs in on its own; a forced update blocks; a conflict logs out. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    static UWelcomeActivity launch(Application app) {
        // Storing isShowNavigation as false before launch makes the welcome screen take the path
        // for a returning user.
        app.getSharedPreferences("updateCache", 0).edit().putBoolean("isShowNavigation", false).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(UWelcomeActivity.class, launcher).setup().get();
    }

    @Test
    public void aSavedAccountLogsInOnItsOwnAndOpensHome() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("secret88");
        SharedPreferences prefs = app.getSharedPreferences("at.obvenor", 0);
        // With newPassword removed, only the saved account is left, so the start path has to fetch
        // the password.
        prefs.edit().remove("newPassword").commit();
        launch(app);

        // the password comes encrypted from the server and is kept decrypted
        assertTrue(AppTestSupport.idleUntil(() -> "secret88".equals(prefs.getString("password", null)), 10000));
        // Other services may start first, so the queue is drained until the chat service's intent
        // turns up. The loop stops at null if it never appears.
        Intent chat = shadowOf(app).getNextStartedService();
        while (chat != null && !chat.getComponent().getClassName().equals(UChatService.class.getName())) {
            chat = shadowOf(app).getNextStartedService();
        }
        // create runs only onCreate. The finally block destroys the service even when a check
        // fails.
        ServiceController<UChatService> service = Robolectric.buildService(UChatService.class, chat).create();
        try {
            // the chat login's broadcast leads on to the login screen, which logs the saved account in
            assertTrue(AppTestSupport.idleUntil(() -> MyloginActivity.class.getName().equals(AccountJobsTest.nextActivity()), 15000));
            // The login screen is built from the started intent so it gets the same extras, and
            // its setup logs in straight away. The home it opens must carry isRunService true.
            Robolectric.buildActivity(MyloginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            assertEquals(UHomeActivity.class.getName(), AccountJobsTest.nextActivity());
            assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isRunService", false));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aFailedPasswordRequestLeadsOnToTheLoginScreen() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("secret88");
        app.getSharedPreferences("at.obvenor", 0).edit().remove("newPassword").commit();
        // Saving an expired token makes the password request fail.
        TokenHelper.saveToken("expired");
        launch(app);
        // the chat login with the kept password still runs, and its broadcast leads on to the login screen
        Intent[] chat = new Intent[1];
        assertTrue(AppTestSupport.idleUntil(() -> {
            // The queue is drained inside the wait, because the chat service may be started only
            // after the failed request. chat is a one-cell array so the lambda can set the found
            // intent.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null && chat[0] == null; next = shadowOf(app).getNextStartedService()) {
                chat[0] = next.getComponent().getClassName().equals(UChatService.class.getName()) ? next : null;
            }
            return chat[0] != null;
        }, 10000));
        ServiceController<UChatService> service = Robolectric.buildService(UChatService.class, chat[0]).create();
        try {
            assertTrue(AppTestSupport.idleUntil(() -> MyloginActivity.class.getName().equals(AccountJobsTest.nextActivity()), 15000));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aForcedUpdateBlocksTheStartUntilUpdated() {
        Application app = AppTestSupport.app();
        // the installed version is older than the stand-in's forced version
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        UWelcomeActivity welcome = launch(app);
        assertTrue(AppTestSupport.idleUntil(() -> AccountJobsTest.dialogText().contains("去更新"), 10000));
        Dialog update = ShadowDialog.getLatestDialog();
        // The update dialog is made cancelable for the test. Its cancel button ends the start:
        // welcome finishes and no other screen is opened.
        update.setCancelable(true);
        assertTrue(AccountJobsTest.dialogText().contains("退出"));
        update.findViewById(R.id.cancel_bt).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals("", AccountJobsTest.nextActivity());
    }

    @Test
    public void loggedInElsewhereShowsTheConflictDialogAndReturnsToLogin() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("secret88");
        // The welcome screen is up when the offline-conflict broadcast is sent. Confirming the
        // dialog that follows clears the saved userName and returns to login.
        Robolectric.buildActivity(UWelcomeActivity.class).setup();
        app.sendBroadcast(IntentFactory.offlineConflictIntent());
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        // A short idle lets the logout finish before the preferences are read.
        AppTestSupport.idleUntil(() -> false, 200);
        assertEquals("", app.getSharedPreferences("at.obvenor", 0).getString("userName", ""));
        assertTrue(AppTestSupport.idleUntil(() -> MyloginActivity.class.getName().equals(AccountJobsTest.nextActivity()), 5000));
    }

    @Test
    public void autoLoginAfterAnotherDeviceLoggedInShowsTheConflictDialogAndReturnsToLogin() throws Exception {
        Application app = AppTestSupport.app();
        String name = AppTestSupport.signIn("secret88");
        // Logging the same account in from another device id, with isSkipUniqueId Y, takes the
        // session away from this device before the app's own auto-login runs.
        AppTestSupport.post(AppTestSupport.MAIN + "loginAuthentification", "", "type", "0", "username", name,
                "password", "secret88", "uniqueID", "!other-device", "isSkipUniqueId", "Y");
        // the home's first tab is up when the auto-login's reply comes
        UHomeActivity home = Robolectric.buildActivity(UHomeActivity.class, new Intent(app, UHomeActivity.class)).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(home, MainActivity.class)).setup().get();
        // The login screen's auto-login opens home first. The conflict dialog follows once the
        // server's reply arrives, and confirming it clears userName, opens login and finishes the
        // main tab.
        Robolectric.buildActivity(MyloginActivity.class, new Intent(app, MyloginActivity.class)).setup();
        assertEquals(UHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTestSupport.idleUntil(() -> AccountJobsTest.dialogText().contains("确定放弃该设备吗"), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertEquals("", app.getSharedPreferences("at.obvenor", 0).getString("userName", ""));
        assertEquals(MyloginActivity.class.getName(), AccountJobsTest.nextActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aWrongClockAsksToSetTheDate() throws Exception {
        Application app = AppTestSupport.app();
        AppTestSupport.signIn("secret88");
        UHomeActivity home = Robolectric.buildActivity(UHomeActivity.class, new Intent(app, UHomeActivity.class)).setup().get();
        Robolectric.buildActivity(MainActivity.class, new Intent(home, MainActivity.class)).setup();
        // Earlier starts are cleared so the date-settings intent is the next one popped.
        shadowOf(app).clearNextStartedActivities();
        // The com.base.activity.exit broadcast brings up the dialog about the date. Its confirm
        // button opens the system date settings.
        app.sendBroadcast(new Intent("com.base.activity.exit"));
        assertTrue(AppTestSupport.idleUntil(() -> AccountJobsTest.dialogText().contains(app.getString(R.string.date_after_message)), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton_add).performClick();
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
