/*
 * Stand-in for the Google Play services API client (no sign-in, no network): connecting always
 * succeeds. As Play services does, the connection callbacks run on the main looper after a()
 * returns, not inside it; under Robolectric's paused main looper they run when the test idles it
 * (shadowOf(getMainLooper()).idle()) or an activity controller does.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class n {

    private final List<p> callbacks;
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    n(List<p> callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects, unless already connected or connecting. */
    public void a() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // b() in the meantime cancels the connection.
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (p callback : callbacks) {
                    callback.a((Bundle) null);
                }
            }
        });
    }

    /** Disconnects; the connection callbacks are not told. */
    public void b() {
        connecting = false;
        connected = false;
    }

    public boolean c() {
        return connected;
    }

    public boolean d() {
        return connecting;
    }
}
