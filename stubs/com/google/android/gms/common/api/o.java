/*
 * Stand-in for the Google Play services API client builder (no sign-in, no network). The APIs and
 * scopes asked for are not checked, and as the stand-in client never fails to connect, failure
 * listeners are never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class o {

    private final List<p> callbacks = new ArrayList<p>();

    public o(Context context) {
    }

    public o a(Api api) {
        return this;
    }

    public o a(w scope) {
        return this;
    }

    public o a(p callback) {
        callbacks.add(callback);
        return this;
    }

    public o a(q listener) {
        return this;
    }

    public n b() {
        return new n(new ArrayList<p>(callbacks));
    }
}
