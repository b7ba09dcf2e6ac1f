/*
 * Runnable that builds a new dialog from the stored builder and shows it, so each run creates a
 * separate dialog.
 */
package com.solnofen.facion.gui.charting;

import android.app.AlertDialog;

class ShowDialogRunnable implements Runnable {
    ShowDialogRunnable(HistoryFragmentActivity activity, AlertDialog.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.create().show();
    }

    final HistoryFragmentActivity activity;
    final AlertDialog.Builder builder;
}
