/*
 * Counts how many activities are resumed, through lifecycle callbacks the application registers on
 * itself in onCreate, and offers that count as a static visibility check. Only resume and pause
 * move the count; the other callbacks do nothing.
 */
package com.telvator.lifeline2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether one of the app's activities is in the foreground, so that no notification is
 * posted while the story is on screen.
 */
public class LifeLineApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static LifeLineApplication sInstance;
    /**
     * Goes up on each resume and down on each pause, so it stays above zero only while some
     * activity is between the two.
     */
    private int mResumedActivities = 0;

    public static boolean isActivityVisible() {
        return sInstance != null && sInstance.mResumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
