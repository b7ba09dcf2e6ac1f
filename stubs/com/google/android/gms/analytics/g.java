/*
 * Stand-in for Google Analytics (no network): builds an event hit: a(String) category, b(String)
 * action, c(String) label, a() the hit map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {

    private final Map<String, String> hit = new HashMap<String, String>();

    public g() {
        hit.put("&t", "event");
    }

    public g a(String category) {
        hit.put("&ec", category);
        return this;
    }

    public g b(String action) {
        hit.put("&ea", action);
        return this;
    }

    public g c(String label) {
        hit.put("&el", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
