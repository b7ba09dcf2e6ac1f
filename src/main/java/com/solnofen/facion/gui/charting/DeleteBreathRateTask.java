/*
 * Deletes a breath reading on a background thread, then reloads the fragment's summary on the UI
 * thread. doInBackground hands off to deleteRecord, which removes the stored row and then the
 * reading's image file, and onPostExecute hands off to onRecordDeleted.
 */
package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.history.Reading;

import java.io.File;

class DeleteBreathRateTask extends AsyncTask<Reading, Void, Void> {
    final BreathRateHistoryFragment fragment;

    DeleteBreathRateTask(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Reading... records) {

        return deleteRecord(records);
    }

    /**
     * Only the first reading is deleted, and it must be non-null. The image file is derived as in
     * HistoryAdapter, and the result of its delete is ignored.
     */
    protected Void deleteRecord(Reading... records) {
        Reading rec = records[0];
        fragment.dataStore.deleteBreathRate(rec);
        File file = FacionUtils.createImageFile(fragment.getActivity(), null, rec.getValue());

        // When no file can be derived, only the stored row is removed.
        if (file != null) {

            file.delete();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void data) {
        // onPostExecute runs on the UI thread, so the reload touches views from there.
        onRecordDeleted(data);
    }

    protected void onRecordDeleted(Void data) {
        // Reloads the chart and list so the deleted reading disappears.
        fragment.loadSummary();
    }
}
