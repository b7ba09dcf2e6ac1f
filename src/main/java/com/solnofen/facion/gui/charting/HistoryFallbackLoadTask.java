/*
 * Background task that loads heart-rate statistics for a period starting at a given date. On the
 * UI thread it hands them to a HistoryActivity or to a fragment, chosen by whether the activity
 * field is set. When the chosen period yields nothing, it retries once with the preceding period.
 */
package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Statistics;

import java.util.List;

class HistoryFallbackLoadTask extends AsyncTask<Integer, Void, List<Statistics>> {
    HistoryFallbackLoadTask(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    HistoryFallbackLoadTask(HistoryActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    @Override
    protected List<Statistics> doInBackground(Integer... params) {
        return loadHistoryWithFallback(params);
    }

    @Override
    protected void onPostExecute(List<Statistics> readings) {
        showHistory(readings);
    }

    protected List<Statistics> loadHistoryWithFallback(Integer... params) {
        // Parameters are, in order, the Period ordinal, then the begin year, month and day; fewer
        // than four elements throw.
        int beginYear = params[1];
        int beginMonth = params[2];
        int beginDay = params[3];

        HistoryDatabase dataManager = activity != null ? activity.historyStore : fragment.dataManager;
        // Period.values() is indexed by ordinal, so an out-of-range ordinal throws. Example: if
        // ordinal 2 gives an empty list, ordinal 1 is tried; at ordinal 0 the empty list is
        // returned as is.
        List<Statistics> data = dataManager.getHeartbeatStatistics(Period.values()[params[0]], beginYear, beginMonth, beginDay);
        // if there is no data for this period => move period back by one
        if (data.isEmpty() && params[0] > 0)
            data = dataManager.getHeartbeatStatistics(Period.values()[params[0] - 1], beginYear, beginMonth, beginDay);
        return data;
    }

    protected void showHistory(List<Statistics> data) {
        if (activity != null)
            HistoryActivity.showRanges(activity, data);
        else
            fragment.displayRecords(data);
    }

    private final HeartRateHistoryFragment fragment;
    private HistoryActivity activity;
}
