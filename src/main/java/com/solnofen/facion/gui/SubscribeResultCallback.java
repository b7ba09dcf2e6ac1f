/*
 * Logs the outcome of a fitness subscription request and tells apart three cases: a new
 * subscription, an existing one, and a failure. onResult casts each result to Status, so any other
 * Result type throws ClassCastException.
 */
package com.solnofen.facion.gui;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class SubscribeResultCallback implements ResultCallback {
    final GoogleFitRecorder fitHelper;

    SubscribeResultCallback(GoogleFitRecorder fitHelper) {
        this.fitHelper = fitHelper;
    }

    public void onSubscribeResult(Status status) {
        // Status code -5001 is reported as a success, so it is checked inside the success branch.
        if (status.isSuccess()) {
            // -5001: a subscription already exists
            if (status.getStatusCode() == -5001) {
                Log.i("BasicRecordingApi", "Existing subscription for activity detected.");
            } else {
                Log.i("BasicRecordingApi", "Successfully subscribed!");
            }
        } else {
            Log.i("BasicRecordingApi", "There was a problem subscribing." + status);
        }
    }

    @Override
    public void onResult(Result result) {
        onSubscribeResult((Status) result);
    }
}
