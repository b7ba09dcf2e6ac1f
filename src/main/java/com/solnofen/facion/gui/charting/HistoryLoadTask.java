/*
 * Background task that reads the heart-rate readings for a period starting at a given date. On the
 * UI thread it passes them to a HistoryActivity or to a fragment. A non-null activity field
 * selects the activity's store and display path; the fragment constructor leaves that field null.
 */
package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Reading;

import java.util.List;

class HistoryLoadTask extends AsyncTask<Integer, Void, List<Reading>> {
    HistoryLoadTask(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    HistoryLoadTask(HistoryActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    @Override
    protected List<Reading> doInBackground(Integer... params) {
        return loadHistory(params);
    }

    @Override
    protected void onPostExecute(List<Reading> readings) {
        showHistory(readings);
    }

    protected List<Reading> loadHistory(Integer... params) {
        // Parameters are the Period ordinal followed by the begin year, month and day; fewer than
        // four throw, as does an ordinal outside Period.
        int beginYear = params[1];
        int beginMonth = params[2];
        int beginDay = params[3];

        HistoryDatabase dataManager = activity != null ? activity.historyStore : fragment.dataManager;
        List<Reading> data = dataManager.getHeartbeatHistories(Period.values()[params[0]], beginYear, beginMonth, beginDay);
        return data;
    }

    protected void showHistory(List<Reading> data) {
        if (activity != null)
            HistoryActivity.showMeasurements(activity, data);
        else
            fragment.showEntries(data);
    }

    private final HeartRateHistoryFragment fragment;
    private HistoryActivity activity;
}
