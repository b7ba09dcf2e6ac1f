package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Reading;

import java.util.List;

/**
 * Task to load individual history data
 */
class LoadHistoryTask extends AsyncTask<Integer, Void, List<Reading>> {
    final BreathRateHistoryFragment fragment;

    LoadHistoryTask(BreathRateHistoryFragment breathratehistoryfragment) {
        fragment = breathratehistoryfragment;
    }

    @Override
    protected List<Reading> doInBackground(Integer... statistics) {

        return queryHistory(statistics[0], statistics[1], statistics[2], statistics[3]);
    }

    protected List<Reading> queryHistory(Integer... statistics) {
        return fragment.dataStore.getBreathRateHistories(Period.values()[statistics[0]], statistics[1], statistics[2], statistics[3]);
    }

    @Override
    protected void onPostExecute(List<Reading> result) {

        onHistoryReady(result);
    }

    /**
     * Runs on the main thread through onPostExecute, so the list can be updated directly.
     */
    protected void onHistoryReady(List<Reading> readings) {
        fragment.showRecords(readings);

    }
}
