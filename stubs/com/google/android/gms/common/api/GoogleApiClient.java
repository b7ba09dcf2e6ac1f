/*
 * Stand-in for the Google Play services API client (no sign-in, no network): connecting always
 * succeeds. As Play services does, the connection callbacks run on the main looper after connect()
 * returns, not inside it; under Robolectric's paused main looper they run when the test idles it
 * (shadowOf(getMainLooper()).idle()) or an activity controller does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /** Connects, unless already connected or connecting. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // disconnect() in the meantime cancels the connection.
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Disconnects; the connection callbacks are not told. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /*
     * Stand-in for the Google Play services API client builder (no sign-in, no network). The APIs
     * and scopes asked for are not checked, and as the stand-in client never fails to connect,
     * failure listeners are never called.
     */
    public static class Builder {

        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        /**
         * Any Api is accepted and none is required.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Builds even when no API was added, whereas the library's build() throws
         * IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(callbacks));
        }
    }

    /*
     * Stand-in for the Google Play services connection callbacks: onConnected(Bundle) on connect,
     * onConnectionSuspended(int) when the connection is suspended.
     */
    public interface ConnectionCallbacks {

        void onConnectionSuspended(int cause);

        void onConnected(Bundle connectionHint);
    }

    /*
     * Stand-in for the Google Play services connection-failed listener.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }
}
