/*
 * Background task that removes one heart-rate reading from the history database and deletes its
 * image file, then reloads on the UI thread. It serves either a fragment or a HistoryActivity. A
 * non-null activity field selects the activity's store and reload path; the fragment constructor
 * leaves that field null, so the fragment's store and loadSummary are used.
 */
package com.solnofen.facion.gui.charting;

import android.os.AsyncTask;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Reading;
import com.solnofen.facion.gui.history.VitalType;

import java.io.File;

class DeleteRecordTask extends AsyncTask<Reading, Void, Void> {
    DeleteRecordTask(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    DeleteRecordTask(HistoryActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Reading... params) {
        return deleteRecord(params);
    }

    @Override
    protected void onPostExecute(Void dummy) {
        onRecordDeleted(dummy);
    }

    protected Void deleteRecord(Reading... params) {
        // Only the first reading is handled, and execute must be given at least one, or this index
        // throws.
        final Reading record = params[0];
        HistoryDatabase dataManager = activity != null ? activity.historyStore : fragment.dataManager;
        dataManager.deleteHeartbeat(record);

        File file = FacionUtils.createImageFile(activity != null ? activity : fragment.getActivity(), VitalType.VITAL_TYPE_HEART, record.getValue());
        // A null file from createImageFile means there is nothing on disk to remove.
        if (file != null)
            file.delete();

        return null;
    }

    protected void onRecordDeleted(Void dummy) {
        if (activity != null)
            HistoryActivity.loadHistory(activity);
        else
            fragment.loadSummary();
    }

    private final HeartRateHistoryFragment fragment;
    private HistoryActivity activity;
}
