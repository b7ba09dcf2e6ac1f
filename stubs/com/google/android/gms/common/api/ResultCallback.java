/*
 * Stand-in for a Google Play services result callback.
 */
package com.google.android.gms.common.api;

/**
 * Not generic, unlike the library's ResultCallback.
 */
public interface ResultCallback {

    void onResult(Result result);
}
