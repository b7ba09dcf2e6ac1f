/*
 * Caches a list row's child views, so HistoryListAdapter looks them up once when the row is
 * inflated rather than on every reuse.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    ViewHolder(HistoryListAdapter adapter) {
        this.adapter = adapter;
    }

    public ImageView imageView;

    public TextView dateView;

    public TextView timeView;

    public TextView heartbeatView;

    public View colorView;

    public ImageView humanImageView;

    final HistoryListAdapter adapter;
}
