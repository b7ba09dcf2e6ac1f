/*
 * Dialog button handler that backs out of deleting a breath reading.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

/**
 * Cancel only closes the dialog. No selection is changed and nothing is deleted.
 */
class BreathDeleteCancelListener implements DialogInterface.OnClickListener {
    final BreathRateHistoryFragment fragment;
    
    BreathDeleteCancelListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
	       // cancel() rather than dismiss(), so any cancel listener set on the dialog runs as it
	       // would for a back press.
	       dialog.cancel();
	    }
}
