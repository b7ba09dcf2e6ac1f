/*
 * Dialog button listener whose click cancels the dialog that raised it, whichever of its two
 * constructors built it.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final HeartRateHistoryFragment fragment;

    CancelClickListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    CancelClickListener(HistoryActivity activity) {
        this.fragment = null;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
