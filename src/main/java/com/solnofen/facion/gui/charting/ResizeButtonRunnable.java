package com.solnofen.facion.gui.charting;

import android.view.View;

/**
 * After showRecords refills the list, hides the resize button only if the chart is visible and the
 * last reading is on screen.
 */
class ResizeButtonRunnable implements Runnable {
    final BreathRateHistoryFragment fragment;
    
    ResizeButtonRunnable(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void run() {
        // For example, 5 readings with last visible position 4 hide it; a collapsed chart always
        // leaves the button visible.
        if (fragment.chart.getVisibility() == View.VISIBLE && fragment.adapter.getCount() - 1 == fragment.listView.getLastVisiblePosition()) {
            fragment.resizeButton.setVisibility(View.GONE);
        } else {
            fragment.resizeButton.setVisibility(View.VISIBLE);
        }
    }
}
