/*
 * Stand-in for a Google Play services pending result (no network): the result is known when the
 * call is made. setResultCallback(ResultCallback) hands it to the callback on the main looper, as
 * Play services does; await(long, TimeUnit) returns it at once.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResult {

    private final Result result;

    public PendingResult(Result result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Returns at once on any thread, whereas the library forbids await on the UI thread.
     */
    public Result await(long time, TimeUnit unit) {
        return result;
    }
}
