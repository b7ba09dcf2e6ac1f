package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

/**
 * First step of the load chain. It opens the history database off the UI thread, then starts the
 * statistics load on the UI thread.
 */
class InitDataTask extends AsyncTask<Void, Void, Void> {
    final BreathRateHistoryFragment fragment;

    InitDataTask(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... data) {
        return prepareData(data);
    }

    protected Void prepareData(Void... data) {
        // Open the database connection
        if (!fragment.dataStore.isOpen()) {

            fragment.dataStore.open();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void data) {
        onDataPrepared(data);
    }

    protected void onDataPrepared(Void data) {
        // Runs on the UI thread once the database is ready, so loadSummary can touch views.
        fragment.loadSummary();
    }
}
