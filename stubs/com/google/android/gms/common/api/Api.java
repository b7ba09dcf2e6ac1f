/*
 * Stand-in for a Google Play services API handle (no sign-in, no network): holds the API's name.
 */
package com.google.android.gms.common.api;

/**
 * Holds only a name, unlike the library's generic Api.
 */
public final class Api {

    final String name;

    public Api(String name) {
        this.name = name;
    }
}
