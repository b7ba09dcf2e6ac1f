/*
 * Dialog button handler that cancels the dialog on click, which runs any cancel listener attached
 * to it.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    final HistoryFragmentActivity activity;
}
