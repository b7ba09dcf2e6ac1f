/*
 * Click listener that passes each clicked view unchanged to the fragment's dismissTip.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;

class ViewClickForwarder implements View.OnClickListener {
    final HeartRateHistoryFragment fragment;

    ViewClickForwarder(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismissTip(v);
    }
}
