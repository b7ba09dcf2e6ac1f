/*
 * UI-thread step that sets the action bar title to the active profile name returned by
 * FacionUtils.
 */
package com.solnofen.facion.gui.charting;

import com.solnofen.facion.gui.FacionUtils;

class SetTitleRunnable implements Runnable {
    SetTitleRunnable(HistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getSupportActionBar().setTitle(FacionUtils.getActiveProfileName());
    }

    final HistoryFragmentActivity activity;
}
