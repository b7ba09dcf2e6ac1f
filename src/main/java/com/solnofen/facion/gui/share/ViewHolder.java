package com.solnofen.facion.gui.share;

import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row view references plus the ResolveInfo that a click shares to.
 */
class ViewHolder {
    TextView label;
    ImageView icon;
    ResolveInfo info;
}
