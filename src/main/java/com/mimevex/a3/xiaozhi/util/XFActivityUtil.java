package com.mimevex.a3.xiaozhi.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities of the app, in the order they were created. XFBaseActivity adds itself in
 * onCreate and removes itself in onDestroy.
 */
public class XFActivityUtil {

    /**
     * Holds strong references, so each activity must be removed in onDestroy or it stays in
     * memory.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        // onCreate may run twice on one instance, so an activity is listed once only.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The last added activity that is still alive, or null when none is.
     */
    public static synchronized Activity getTopActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        // The order is creation order. Returning to an older activity does not move it to the top.
        return activities.get(activities.size() - 1);
    }

    /**
     * Finishes every live activity and empties the list.
     */
    public static synchronized void finishAllActivity() {
        // Copy and clear first, so removeActivity calls that follow a finish cannot alter the list
        // being looped over.
        List<Activity> all = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
