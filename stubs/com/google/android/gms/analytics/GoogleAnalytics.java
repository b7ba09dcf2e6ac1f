/*
 * Stand-in for Google Analytics (no network): keeps in memory the hits its trackers send and a
 * screen-view hit for each activity start.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration resource is not read; every tracker records into this instance.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    /**
     * Records a screen view on every call, whereas the library reports the start only to trackers
     * with automatic activity tracking enabled.
     */
    public void reportActivityStart(Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        hit.put("&cd", activity.getClass().getName());
        hits.add(hit);
    }

    /** Sends nothing: the stand-in keeps no sessions. */
    public void reportActivityStop(Activity activity) {
    }

    /** The hits recorded so far, oldest first (read by tests). */
    public List<Map<String, String>> sentHits() {
        return hits;
    }
}
