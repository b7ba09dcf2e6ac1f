/*
 * Dismisses the sync task's progress dialog and logs any failure from doing so. It then resets the
 * activity's fragments unless the activity reports it was destroyed.
 */
package com.solnofen.facion.gui.charting;

import android.util.Log;

class SyncFinishRunnable implements Runnable {
    SyncFinishRunnable(CloudSyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.progressDialog.dismiss();
        }
        catch (Exception e) {
            Log.e("AsyncSyncWithCloud", "", e);
        }
        if (!task.activity.wasDestroyed())
            task.activity.resetFragments();
    }

    final CloudSyncTask task;
}
