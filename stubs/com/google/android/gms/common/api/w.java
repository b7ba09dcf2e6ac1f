/*
 * Stand-in for a Google Play services OAuth scope (no sign-in): holds the scope's URI.
 */
package com.google.android.gms.common.api;

public final class w {

    final String uri;

    public w(String uri) {
        this.uri = uri;
    }
}
