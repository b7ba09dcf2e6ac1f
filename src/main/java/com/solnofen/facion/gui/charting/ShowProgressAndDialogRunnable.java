/*
 * UI-thread step that shows the activity's progress indicator and then its login dialog.
 */
package com.solnofen.facion.gui.charting;

class ShowProgressAndDialogRunnable implements Runnable {
    ShowProgressAndDialogRunnable(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setProgressVisible(true);
        activity.loginDialog.show();
    }

    final HistoryFragmentActivity activity;
}
