/*
 * Layout listener that decides after every global layout pass whether the fragment's resize button
 * is shown.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Toggle resize button visibility
 */
class ListScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final HeartRateHistoryFragment fragment;

    ListScrollListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Shown while the chart is hidden or the last row is off screen; e.g. 10 rows with last
        // visible position 7 shows it, position 9 hides it when the chart is visible.
        if (fragment.chart.getVisibility() != View.VISIBLE
                || fragment.adapter.getCount() - 1 != fragment.listView
                .getLastVisiblePosition())
            fragment.resizeButton.setVisibility(View.VISIBLE);
        else
            fragment.resizeButton.setVisibility(View.GONE);
    }
}
