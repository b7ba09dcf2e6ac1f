/*
 * Runnable that shows the activity's progress indicator and then its login dialog.
 */
package com.solnofen.facion.gui.charting;

class ShowProgressRunnable implements Runnable {
    ShowProgressRunnable(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setProgressVisible(true);
        activity.loginDialog.show();
    }

    final HistoryFragmentActivity activity;
}
