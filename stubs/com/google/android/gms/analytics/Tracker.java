/*
 * Stand-in for Google Analytics (no network): the tracker GoogleAnalytics.newTracker returns;
 * send(Map) records the hit in its GoogleAnalytics instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Records only the hit's own fields, without the tracker-level fields the library merges in.
     */
    public void send(Map<String, String> hit) {
        analytics.hits.add(new HashMap<String, String>(hit));
    }
}
