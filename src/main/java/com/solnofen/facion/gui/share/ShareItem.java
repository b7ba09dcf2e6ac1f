/*
 * Immutable row data for the share list: icon, label and the ResolveInfo that names the target
 * activity.
 */
package com.solnofen.facion.gui.share;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

class ShareItem {
    public final Drawable icon;
    public final String label;
    public final ResolveInfo info;

    private ShareItem(final Drawable icon, final String label, final ResolveInfo info) {
        this.icon = icon;
        this.label = label;
        this.info = info;
    }

    public static ShareItem create(final Drawable icon, final String label,
                                   final ResolveInfo info) {
        return new ShareItem(icon, label, info);
    }
}
