/*
 * Drives the app's crash path under Robolectric: CrashHandler is given the application, then its
 * uncaughtException is called directly, which must start UErrorExitActivity, whose restart and
 * exit buttons are then clicked. Each started activity is read with getNextStartedActivity, which
 * takes it off the shadow queue, so reads follow start order. ShadowProcess only records process
 * kills, and each test clears them at the end so the next test starts with none.
 */
package at.obvenor.uerror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.CrashHandler;
import at.obvenor.R;
import at.obvenor.Ufrend.UWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The crash screen: an uncaught exception opens it through CrashHandler; restart starts the app again. */
@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest {
    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhoseRestartStartsTheApp() {
        Application app = AppTestSupport.app();
        Robolectric.buildActivity(UWelcomeActivity.class).setup();
        // the platform's handler that CrashHandler hands the crash on to (it would end the process)
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        CrashHandler.getInstance().init(app);
        // The crash is handed over by a direct call rather than thrown, so the test thread keeps
        // running after it.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(UErrorExitActivity.class.getName(), crash.getComponent().getClassName());

        UErrorExitActivity screen = Robolectric.buildActivity(UErrorExitActivity.class, crash).setup().get();
        screen.findViewById(R.id.btn_restart).performClick();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(UWelcomeActivity.class.getName(), restart.getComponent().getClassName());
        // Restart both starts the launcher activity and kills the app's own process, which
        // Robolectric only records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void theCrashScreensExitGoesHomeAndEndsTheApp() {
        Application app = AppTestSupport.app();
        UWelcomeActivity welcome = Robolectric.buildActivity(UWelcomeActivity.class).setup().get();
        UErrorExitActivity screen = Robolectric.buildActivity(UErrorExitActivity.class,
                new Intent(app, UErrorExitActivity.class)).setup().get();
        // One-element array so the anonymous SecurityManager can write the status; -1 stays if
        // System.exit is never reached.
        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // the JVM stands for the app's process: its System.exit is recorded, not done
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit from ending the test JVM; the finally block restores
                // the manager whichever way the click ends.
                throw new SecurityException("exit");
            }
        });
        try {
            screen.findViewById(R.id.btn_exit).performClick();
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Exit finishes both the earlier welcome screen and the crash screen.
        assertTrue(welcome.isFinishing() && screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }
}
