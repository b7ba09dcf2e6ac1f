/*
 * Confirm-button listener that deletes one history entry: it selects the stored position in the
 * owner's adapter, then asks that owner to delete the selected entry.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

/**
 * Deletes the history record at the given position once the user confirms
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final HeartRateHistoryFragment fragment;
    final int position;
    HistoryActivity activity;

    DeleteConfirmListener(HeartRateHistoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    DeleteConfirmListener(HistoryActivity activity, int position) {
        this.fragment = null;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // The activity constructor leaves fragment null and the fragment constructor leaves
        // activity null, so this branch must return before the fragment path is reached.
        if (activity != null) {
            activity.adapter.setSelectedPosition(position);
            HistoryActivity.deleteSelectedMeasurement(activity);
            return;
        }
        fragment.adapter.setSelectedPosition(position);
        fragment.deleteSelected();
    }
}
