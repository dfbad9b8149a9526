/*
 * Keeps static handles to the application object and to the most recently resumed activity, both
 * updated by lifecycle callbacks registered in onCreate. Every created activity is added to
 * ActAllManage and removed again when destroyed, so that list holds the activities not yet
 * destroyed.
 */
package com.velrotor.toc.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrotor.toc.tools.ActAllManage;

public class BaseApplication extends Application {
    private static BaseApplication mInstance;
    private static Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so SPUtils, which reaches preferences through getInstance, works from this
        // point on.
        mInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActAllManage.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume sets it, so a paused activity stays current until another one
                // resumes.
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActAllManage.remove(activity);
                // Cleared only for the current one, so destroying a background activity keeps the
                // foreground handle.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    public static BaseApplication getInstance() {
        return mInstance;
    }

    public static Activity getContext() {
        return mCurrentActivity;
    }
}
