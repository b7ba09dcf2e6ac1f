/*
 * UI-thread step that sets the sync task's progress dialog message to the synchronization text and
 * then shows the dialog. Any exception thrown while doing so is only logged, so it does not
 * propagate out of run.
 */
package com.solnofen.facion.gui.charting;

import android.util.Log;

import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.R;

class ShowSyncMessageRunnable implements Runnable {
    ShowSyncMessageRunnable(CloudSyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.progressDialog.setMessage(FacionApplication.getInstance().getString(R.string.progress_dialog_synchronization));
            task.progressDialog.show();
        }
        catch (Exception e) {
            Log.e("AsyncSyncWithCloud", "", e);
        }
    }

    final CloudSyncTask task;
}
