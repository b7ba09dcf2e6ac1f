/*
 * When the fitness client connects, it stores the enabled flag on a background task and subscribes
 * to heart rate. On a suspension it only logs causes 1 and 2.
 */
package com.solnofen.facion.gui;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

class FitConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final GoogleFitRecorder fitHelper;

    FitConnectionCallbacks(GoogleFitRecorder fitHelper) {
        this.fitHelper = fitHelper;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // 2: network lost, 1: service disconnected
        if (cause == 2) {
            Log.i("BasicRecordingApi", "Connection lost.  Cause: Network Lost.");
        } else if (cause == 1) {
            Log.i("BasicRecordingApi", "Connection lost.  Reason: Service Disconnected");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("BasicRecordingApi", "Connected!!!");

        // The subscription below starts right after this task is queued and does not wait for the
        // preference to be saved.
        new GoogleFitPreferenceTask(fitHelper).execute(new Void[0]);

        fitHelper.subscribeHeartRate();
    }
}
