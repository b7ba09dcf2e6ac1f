/*
 * Runnable that shows the fragment's resize button when the chart is not visible or the list's
 * last visible position differs from the adapter's last index, and hides it otherwise.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;

class ScrollButtonRunnable implements Runnable {
    final HeartRateHistoryFragment fragment;

    ScrollButtonRunnable(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.chart.getVisibility() != View.VISIBLE
                || fragment.adapter.getCount() - 1 != fragment.listView
                .getLastVisiblePosition())
            fragment.resizeButton.setVisibility(View.VISIBLE);
        else
            fragment.resizeButton.setVisibility(View.GONE);
    }
}
