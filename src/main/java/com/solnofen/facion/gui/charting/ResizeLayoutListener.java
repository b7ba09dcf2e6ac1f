package com.solnofen.facion.gui.charting;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs after every layout pass of the fragment's view tree and applies the same resize-button rule
 * as ResizeButtonRunnable.
 */
class ResizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BreathRateHistoryFragment fragment;
    
    ResizeLayoutListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onGlobalLayout() {
	       // The button is hidden only when the chart is visible and the list's last row is the
	       // adapter's last item; in every other case it stays visible.
	       if (fragment.chart.getVisibility() == View.VISIBLE && fragment.adapter.getCount() - 1 == fragment.listView.getLastVisiblePosition()) {
	           fragment.resizeButton.setVisibility(View.GONE);
	       } else {
	           fragment.resizeButton.setVisibility(View.VISIBLE);
	       }
	    }
}
