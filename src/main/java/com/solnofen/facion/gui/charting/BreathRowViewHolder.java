/*
 * Per-row cache of a history list row's image, date, time, rate and colour views plus a second
 * image view, kept with the HistoryAdapter passed in at construction.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a row's child views so reused rows skip findViewById.
 */
class BreathRowViewHolder {
    final HistoryAdapter adapter;
    
    BreathRowViewHolder(HistoryAdapter adapter) {
        this.adapter = adapter;
    }
    public ImageView imageView;
    public TextView dateView;
    public TextView timeView;
    public TextView heartbeatView;
    public View colorView;
    public ImageView humanImageView;
}
