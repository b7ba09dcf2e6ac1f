package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Reading;

import java.util.List;

/**
 * Task to load individual history data
 */
class LoadHistoryTask extends AsyncTask<Integer, Void, List<Reading>> {
    /**
     * Loads the individual readings for one period and date off the UI thread and hands them to
     * the fragment's list.
     */
    final BreathRateHistoryFragment fragment;

    LoadHistoryTask(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected List<Reading> doInBackground(Integer... params) {

        // Parameters are, in order: period ordinal, year, month, day. The ordinal indexes
        // Period.values(), so it must be in range.
        return queryHistory(params[0], params[1], params[2], params[3]);
    }

    protected List<Reading> queryHistory(Integer... params) {
        return fragment.dataStore.getBreathRateHistories(Period.values()[params[0]], params[1], params[2], params[3]);
    }

    @Override
    protected void onPostExecute(List<Reading> result) {

        onHistoryReady(result);
    }

    protected void onHistoryReady(List<Reading> readings) {
        // Runs on the UI thread, replacing the list contents with the result.
        fragment.showRecords(readings);

    }
}
