package com.telvator.lifeline2;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Hands every line logged through Timber, and any throwable, to Crashlytics.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Crashlytics.log(priority, tag, message);
        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
