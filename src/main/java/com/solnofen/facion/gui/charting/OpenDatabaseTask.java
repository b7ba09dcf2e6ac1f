/*
 * Opens the history database off the UI thread and then reloads whichever screen started the task:
 * a HistoryActivity through loadHistory, or a HeartRateHistoryFragment through loadSummary.
 */
package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.HistoryDatabase;

/** Task reestablishing database connection. */
class OpenDatabaseTask extends AsyncTask<Void, Void, Void> {
    /**
     * activity stays null here, and that null routes both steps to the fragment.
     */
    OpenDatabaseTask(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    OpenDatabaseTask(HistoryActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return openDatabase(params);
    }

    @Override
    protected void onPostExecute(Void dummy) {
        onDatabaseOpened(dummy);
    }

    /**
     * Opens the data manager only when it is closed, so repeated runs do not reopen it.
     */
    protected Void openDatabase(Void... params) {
        // activity wins when set, so an activity-built task uses its historyStore and a
        // fragment-built one uses the fragment's dataManager.
        HistoryDatabase dataManager = activity != null ? activity.historyStore : fragment.dataManager;
        if (!dataManager.isOpen())
            dataManager.open();
        return null;
    }

    /**
     * The summary reload runs on the UI thread once the connection is open.
     */
    protected void onDatabaseOpened(Void dummy) {
        if (activity != null)
            HistoryActivity.loadHistory(activity);
        else
            fragment.loadSummary();
    }

    private final HeartRateHistoryFragment fragment;
    /**
     * Not final because the fragment constructor never assigns it.
     */
    private HistoryActivity activity;
}
