/*
 * Forwards each click to the heart-rate fragment's togglePanel, which does the collapse or expand.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;

/**
 * Clicking the resize button collapses or expands the chart panel.
 */
class PanelToggleClickListener implements View.OnClickListener {
    final HeartRateHistoryFragment fragment;

    PanelToggleClickListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.togglePanel();
    }
}
