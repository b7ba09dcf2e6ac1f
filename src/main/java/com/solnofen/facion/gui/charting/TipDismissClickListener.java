/*
 * Passes the clicked view to the breath fragment's dismissInstructions, which does the hiding and
 * the flag clearing.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;

/**
 * The dismiss button on the tip panel hides the panel and clears one tip flag.
 */
class TipDismissClickListener implements View.OnClickListener {
    final BreathRateHistoryFragment fragment;
    
    TipDismissClickListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
	       fragment.dismissInstructions(v);
	    }
}
