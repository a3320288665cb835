package at.obvenor.Ufrend;

import android.app.Activity;

import at.obvenor.ActivityStack;

/**
 * What the base screens call in onCreate under three names: the activity joins the ActivityStack
 * (once, as the application's lifecycle callback also adds it).
 */
public class ActivityHelper {
    public static void addActivity(Activity activity) {
        ActivityStack.getInstance().addActivity(activity);
    }

    public static void init(Activity activity) {
        addActivity(activity);
    }

    public static void setup(Activity activity) {
        addActivity(activity);
    }
}
