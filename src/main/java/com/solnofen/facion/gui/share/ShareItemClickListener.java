package com.solnofen.facion.gui.share;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * Connects list clicks to ShareDialog.shareToApp, passing the target activity stored in the
 * clicked row.
 */
class ShareItemClickListener implements AdapterView.OnItemClickListener {

    final ShareDialog dialog;
    final Context context;

    ShareItemClickListener(final ShareDialog dialog, final Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            long id) {
        // Depends on ShareListAdapter having set a ViewHolder tag with the row's current
        // ResolveInfo; the rate, image and age fields are read at click time.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        dialog.shareToApp(context, viewHolder.info, dialog.heartRate, dialog.breathRate,
                dialog.imageFile, dialog.ageGroup);
    }
}
