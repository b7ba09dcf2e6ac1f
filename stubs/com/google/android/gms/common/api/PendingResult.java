/*
 * Stand-in for a Google Play services pending result (no network): the result is known when the
 * call is made. a(v) hands it to the callback on the main looper, as Play services does; a(long,
 * TimeUnit) returns it at once.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResult {

    private final u result;

    public PendingResult(u result) {
        this.result = result;
    }

    public void a(final v callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }

    public u a(long time, TimeUnit unit) {
        return result;
    }
}
