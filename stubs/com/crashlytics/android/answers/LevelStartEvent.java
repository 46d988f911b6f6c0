package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers level-start event (see Answers): the start of a named level.
 */
public class LevelStartEvent {
    String levelName;

    public LevelStartEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }
}
