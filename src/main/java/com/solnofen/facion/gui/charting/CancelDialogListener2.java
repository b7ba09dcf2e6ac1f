package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

/**
 * Cancel only closes the dialog. No selection is changed and nothing is deleted.
 */
class CancelDialogListener2 implements DialogInterface.OnClickListener {
    final BreathRateHistoryFragment fragment;
    
    CancelDialogListener2(BreathRateHistoryFragment breathratehistoryfragment) {
        fragment = breathratehistoryfragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
	       dialog.cancel();
	    }
}
