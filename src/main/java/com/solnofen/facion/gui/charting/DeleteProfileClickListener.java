/*
 * Confirm handler that deletes the current profile from the shared HistoryDatabase, then has the
 * activity refresh its sync views and rebuild its fragments.
 */
package com.solnofen.facion.gui.charting;

import android.content.DialogInterface;

import com.solnofen.facion.gui.history.HistoryDatabase;

class DeleteProfileClickListener implements DialogInterface.OnClickListener {
    DeleteProfileClickListener(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        final HistoryDatabase historyDb = HistoryDatabase.getInstance();
        historyDb.deleteCurrentProfile();
        // The refresh follows the delete so the views read the state after it.
        activity.updateSyncViews();
        activity.resetFragments();
    }

    final HistoryFragmentActivity activity;
}
