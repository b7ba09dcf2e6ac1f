/*
 * Cancel handler for a sync prompt dialog: cancelling closes it and leaves the activity untouched.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

class SyncPromptCancelListener implements DialogInterface.OnClickListener {
    SyncPromptCancelListener(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancels the dialog, the same as CancelDialogListener.
        dialog.cancel();
    }

    final HistoryFragmentActivity activity;
}
