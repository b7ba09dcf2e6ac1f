/*
 * UI-thread step that switches sync states: true hides the sync menu and shows the spinning
 * progress bar, false does the reverse.
 */
package com.solnofen.facion.gui.charting;

class ProgressIndicatorRunnable implements Runnable {
    ProgressIndicatorRunnable(HistoryFragmentActivity activity, boolean indeterminate) {
        this.activity = activity;
        this.indeterminate = indeterminate;
    }

    @Override
    public void run() {
        activity.setSyncMenuVisible(!indeterminate);
        activity.setSupportProgressBarIndeterminateVisibility(indeterminate);
    }

    final HistoryFragmentActivity activity;
    final boolean indeterminate;
}
