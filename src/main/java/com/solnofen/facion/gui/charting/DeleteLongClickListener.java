package com.solnofen.facion.gui.charting;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards a long press on a list row to the delete confirmation, and returns its result.
 */
class DeleteLongClickListener implements AdapterView.OnItemLongClickListener {
    final HeartRateHistoryFragment fragment;

    DeleteLongClickListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l) {
        return fragment.confirmDelete(adapterview, view, i, l);
    }
}
