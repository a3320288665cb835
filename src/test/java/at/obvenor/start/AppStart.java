/*
 * Starts the test server, launches UWelcomeActivity from the launcher intent and idles the main
 * looper for about five seconds, so the start's asynchronous work can finish. It then prints the
 * first screen's class, any activity it started and every visible non-empty text. Finally it
 * renders the window at 1080 by 1920 into a PNG under target. Native graphics mode is set so that
 * drawing produces real pixels.
 */
package at.obvenor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.obvenor.Ufrend.UWelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The host's start: Robolectric creates MyApplication, then the launcher activity from the launcher
 * intent, as Android does; prints what the first screen shows and saves a screenshot. Run by the
 * README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer.startOnce();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(UWelcomeActivity.class, launcher).setup().get();
        // 100 rounds of idling plus a 50 ms sleep give background threads about 5 seconds to post
        // their results, which each idle then runs on the main looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only the first queued start is reported; null means the screen started nothing in that
        // time.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("First screen: " + activity.getClass().getSimpleName()
                + (next == null ? "" : ", then starts " + next.getComponent().getClassName()));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact specs size the view tree to match the bitmap; without this measure and layout
        // pass, the views would have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // texts are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
