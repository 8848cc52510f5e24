/*
 * Creates Google Analytics trackers lazily on the Application object and caches one per
 * TrackerName, so every caller that casts the application context to MainApp gets the same tracker
 * for a given name.
 */
package com.obtetix.tweetspie;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Keeps one Google Analytics tracker per TrackerName for every screen and action of the app.
 */
public class MainApp extends Application {

    // The tracking id is a placeholder, as the Twitter consumer keys are.
    private static final String PROPERTY_ID = "UA-00000000-0";

    public enum TrackerName {
        GLOBAL_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so that two callers asking for a new name at the same moment create only one
     * tracker. Later calls return the cached tracker for as long as the process lives.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
