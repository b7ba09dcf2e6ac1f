package com.solnofen.facion.gui.charting;

import android.view.View;

/**
 * Routes taps on the resize button to toggleControls, which collapses or expands the chart.
 */
class ResizeClickListener implements View.OnClickListener {
    final BreathRateHistoryFragment fragment;
    
    ResizeClickListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        fragment.toggleControls();
    }
}
