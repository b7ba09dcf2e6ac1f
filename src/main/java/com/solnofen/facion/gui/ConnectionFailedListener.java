package com.solnofen.facion.gui;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Handles a failed connection to the fitness services, either by showing an
 * error dialog or by starting the resolution offered with the failure.
 */
class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final GoogleFitRecorder fitHelper;
    final Activity activity;

    ConnectionFailedListener(GoogleFitRecorder fitHelper, Activity activity) {
        this.fitHelper = fitHelper;
        this.activity = activity;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("BasicRecordingApi", "Connection failed. Cause: " + result.toString());
        if (!result.hasResolution()) {
            // Show the localized error dialog
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        if (!fitHelper.authStatePending) {
            try {
                Log.i("BasicRecordingApi", "Attempting to resolve failed connection");
                // The flag is set before starting, so further failures arriving during an attempt
                // do not start another one. Nothing in this class clears it.
                fitHelper.authStatePending = true;
                result.startResolutionForResult(activity, 1);
            } catch (IntentSender.SendIntentException e) {
                // On this failure the flag stays true, so this listener makes no further attempt
                // until the flag is reset.
                Log.e("BasicRecordingApi", "Exception while starting resolution activity", e);
            }
        }
    }
}
