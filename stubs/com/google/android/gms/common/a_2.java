/*
 * Stand-in for a Google Play services connection result: c() the error code, a() whether it has a
 * resolution, a(Activity, int) starts that resolution for a result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class a_2 {

    private final int errorCode;
    private final PendingIntent resolution;

    public a_2(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean a() {
        return resolution != null;
    }

    public int c() {
        return errorCode;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (a()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
