package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers custom event (see Answers): an event with a name.
 */
public class CustomEvent {
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
