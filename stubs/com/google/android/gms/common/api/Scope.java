/*
 * Stand-in for a Google Play services OAuth scope (no sign-in): holds the scope's URI.
 */
package com.google.android.gms.common.api;

public final class Scope {

    final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
