/*
 * Stand-in for Google Analytics (no network): the tracker base; a(Map) records the hit in its
 * GoogleAnalytics instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class l {

    private final GoogleAnalytics analytics;

    l(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void a(Map<String, String> hit) {
        analytics.hits.add(new HashMap<String, String>(hit));
    }
}
