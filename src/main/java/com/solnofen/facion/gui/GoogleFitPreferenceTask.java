/*
 * Sets enableGoogleFitPreference to true in the default shared preferences. The editor is prepared
 * on a background thread and committed in onPostExecute on the UI thread.
 */
package com.solnofen.facion.gui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Asynchronously persist Google Fit status via {@link SharedPreferences}
 */
class GoogleFitPreferenceTask extends AsyncTask<Void, Void, Void> {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    final GoogleFitRecorder fitHelper;

    GoogleFitPreferenceTask(GoogleFitRecorder fitHelper) {
        this.fitHelper = fitHelper;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // store Google Fit status
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance());
        editor = sharedPreferences.edit();
        editor.putBoolean("enableGoogleFitPreference", true);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // editor is assigned in doInBackground, which AsyncTask runs before onPostExecute, so it
        // is set by the time commit is called here.
        editor.commit();
    }
}
