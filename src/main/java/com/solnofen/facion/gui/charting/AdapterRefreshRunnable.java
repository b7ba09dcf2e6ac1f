/*
 * Runnable that refreshList posts to the main looper, so that the list adapter is told its data
 * changed on the UI thread.
 */
package com.solnofen.facion.gui.charting;

class AdapterRefreshRunnable implements Runnable {
    final BreathRateHistoryFragment fragment;
    
    AdapterRefreshRunnable(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}
