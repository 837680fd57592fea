package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' named analytics event.
 */
public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
