package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.history.Period;
import com.solnofen.facion.gui.history.Statistics;

import java.util.List;

/**
 * Task to load the statistics of a period, falling back to the preceding period when there are none
 */
class LoadPreviousPeriodTask extends AsyncTask<Integer, Void, List<Statistics>> {
	/**
	 * Statistics loader used for every chart period change. When the requested period has no
	 * statistics, it tries the next-lower period ordinal once.
	 */
	final BreathRateHistoryFragment fragment;

	LoadPreviousPeriodTask(BreathRateHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected List<Statistics> doInBackground(Integer... params) {
		// Parameters are, in order: period ordinal, year, month, day, the same order
		// LoadHistoryTask uses.
		return queryWithFallback(params[0], params[1], params[2], params[3]);
	}

	protected List<Statistics> queryWithFallback(Integer... params) {
		List<Statistics> result = fragment.dataStore.getBreathRateStatistics(Period.values()[params[0]], params[1], params[2], params[3]);

		// Only one step of fallback, and only when the ordinal is above zero; for example, an
		// empty result for ordinal 2 retries with ordinal 1 and keeps that result even if it is
		// also empty.
		if (result.isEmpty() && params[0] > 0) {

			result = fragment.dataStore.getBreathRateStatistics(Period.values()[params[0] - 1], params[1], params[2], params[3]);

		}

		return result;
	}

	@Override
	protected void onPostExecute(List<Statistics> result) {

		onPreviousHistoryReady(result);
	}

	protected void onPreviousHistoryReady(List<Statistics> result) {
		// Runs on the UI thread; onHistoryLoaded copes with an empty list by clearing the view.
		fragment.onHistoryLoaded(result);
	}
}
