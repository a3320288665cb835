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

/** The crash screen: an uncaught exception opens it through CrashHandler; restart starts the app again. */
@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest {
    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhoseRestartStartsTheApp() {
        Application app = AppTestSupport.app();
        Robolectric.buildActivity(UWelcomeActivity.class).setup();
        try {
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (RuntimeException | Error passedOn) {
            // after opening the crash screen the handler hands the crash on to the default handler
        }
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(UErrorExitActivity.class.getName(), crash.getComponent().getClassName());

        UErrorExitActivity screen = Robolectric.buildActivity(UErrorExitActivity.class, crash).setup().get();
        screen.findViewById(R.id.btn_restart).performClick();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(UWelcomeActivity.class.getName(), restart.getComponent().getClassName());
    }
}
