package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

/**
 * Positive-button handler of the delete dialog. It selects the row that was long-pressed and then
 * deletes it.
 */
class DeleteDialogListener implements DialogInterface.OnClickListener {
    final int position;
    final BreathRateHistoryFragment fragment;
    
    DeleteDialogListener(BreathRateHistoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Must come before deleteSelected, which deletes whatever record is currently selected.
        fragment.adapter.setSelectedPosition(position);
        fragment.deleteSelected();
    }
}
