/*
 * Turns a long press on a history row into a delete prompt, handled either by the fragment or by
 * HistoryActivity, depending on which constructor built it.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;
import android.widget.AdapterView;

class DeleteLongClickListener implements AdapterView.OnItemLongClickListener {
    final HeartRateHistoryFragment fragment;
    HistoryActivity activity;

    DeleteLongClickListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    DeleteLongClickListener(HistoryActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The activity is checked first because the activity constructor leaves fragment null.
        if (activity != null)
            return HistoryActivity.confirmDelete(activity, parent, view, position, id);
        return fragment.confirmDelete(parent, view, position, id);
    }
}
