package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics service, which no registry here serves: each event is
 * written to Android's log under the tag "Answers".
 */
public class Answers {
    static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom event: " + event.name);
    }

    public void logLevelStart(LevelStartEvent event) {
        Log.i(TAG, "level start: " + event.levelName);
    }
}
