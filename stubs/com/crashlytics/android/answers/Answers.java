package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Crashlytics Answers analytics service, which no registry serves: it only logs
 * each custom event's name.
 */
public class Answers {

    private static final Answers instance = new Answers();

    /**
     * Returns a ready singleton that needs no Fabric setup, unlike the real kit.
     */
    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom: " + event.name);
    }
}
