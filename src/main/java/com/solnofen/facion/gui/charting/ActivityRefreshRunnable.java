/*
 * Runnable that hides the activity's progress indicator, skipping the call when the activity
 * reference is null or the activity reports it was destroyed.
 */
package com.solnofen.facion.gui.charting;

class ActivityRefreshRunnable implements Runnable {
    ActivityRefreshRunnable(CloudSyncTask task, HistoryFragmentActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity != null && !activity.wasDestroyed())
            activity.setProgressVisible(false);
    }

    final CloudSyncTask task;
    final HistoryFragmentActivity activity;
}
