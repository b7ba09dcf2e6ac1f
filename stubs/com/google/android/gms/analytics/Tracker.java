/*
 * Stand-in for Google Analytics (no network): the tracker GoogleAnalytics.newTracker returns.
 */
package com.google.android.gms.analytics;

public class Tracker extends l {

    Tracker(GoogleAnalytics analytics) {
        super(analytics);
    }
}
