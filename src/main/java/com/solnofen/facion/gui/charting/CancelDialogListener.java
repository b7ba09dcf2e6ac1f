/*
 * Dialog button handler that cancels the clicked dialog, which also runs any cancel listener set
 * on that dialog.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    CancelDialogListener(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    final HistoryFragmentActivity activity;
}
