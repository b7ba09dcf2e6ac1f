/*
 * Stand-in for a Google Play services call result.
 */
package com.google.android.gms.common.api;

/**
 * Declares no getStatus(), which the library's Result has.
 */
public interface Result {
}
