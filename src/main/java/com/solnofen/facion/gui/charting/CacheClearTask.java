package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

/** Task reestablishing database connection. */
class CacheClearTask extends AsyncTask<Void, Void, Void> {
    CacheClearTask(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return clearCache(params);
    }

    @Override
    protected void onPostExecute(Void dummy) {
        onCacheCleared(dummy);
    }

    /**
     * Opens the data manager only when it is closed, so repeated runs do not reopen it.
     */
    protected Void clearCache(Void... params) {
        if (!fragment.dataManager.isOpen())
            fragment.dataManager.open();
        return null;
    }

    /**
     * The summary reload runs on the UI thread once the connection is open.
     */
    protected void onCacheCleared(Void dummy) {
        fragment.loadSummary();
    }

    private final HeartRateHistoryFragment fragment;
}
