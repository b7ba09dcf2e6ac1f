/*
 * Runnable that tells the fragment's list adapter its data changed, so the list redraws.
 */
package com.solnofen.facion.gui.charting;

class NotifyDataSetRunnable implements Runnable {
    final HeartRateHistoryFragment fragment;

    NotifyDataSetRunnable(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
    }
}
