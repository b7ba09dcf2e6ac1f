/*
 * Stand-in for a Google Play services status: e() is success (a code of 0 or below), f() the code.
 */
package com.google.android.gms.common.api;

public final class Status implements u {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean e() {
        return statusCode <= 0;
    }

    public int f() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
