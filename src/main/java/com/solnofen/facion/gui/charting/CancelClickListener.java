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
    public void onClick(final DialogInterface arg0, int arg1) {
        // cancel() rather than dismiss(), so any OnCancelListener set on the dialog also runs.
        arg0.cancel();
    }
}
