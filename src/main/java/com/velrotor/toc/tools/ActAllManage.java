/*
 * Static list of live activities, filled and emptied by BaseApplication's lifecycle callbacks;
 * every method locks on the class so those callbacks and other threads do not interleave on the
 * list.
 */
package com.velrotor.toc.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActAllManage {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void deleteAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }
}
