/*
 * Keeps one shared, synchronized list of the app's activities, each held at most once, so
 * finishAll can finish every one still running and then empty the list.
 */
package at.obvenor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, so that a restart or exit can finish them all.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishAll() {
        // Loops over a copy, so the list may change during the finish calls without breaking the
        // loop; activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
