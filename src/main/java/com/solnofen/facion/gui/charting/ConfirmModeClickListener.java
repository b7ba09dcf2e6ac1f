/*
 * Dialog click handler that, whichever button or item was pressed, asks the activity to request an
 * account token for the sync mode given at construction.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

class ConfirmModeClickListener implements DialogInterface.OnClickListener {
    ConfirmModeClickListener(HistoryFragmentActivity activity, SyncMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestAccountToken(mode);
    }

    final HistoryFragmentActivity activity;
    final SyncMode mode;
}
