package com.solnofen.facion.gui.charting;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes a long press on a history row to the fragment's delete confirmation dialog.
 */
class HistoryLongClickListener implements AdapterView.OnItemLongClickListener {
    final BreathRateHistoryFragment fragment;
    
    HistoryLongClickListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	       // The fragment always returns true, so the long press is consumed.
	       return fragment.showDeleteDialog(parent, view, position, id);
	    }
}
