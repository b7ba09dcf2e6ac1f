/*
 * View click handler that dismisses the dialog given at construction. One instance can serve every
 * view on that dialog.
 */
package com.solnofen.facion.gui;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener
    implements android.view.View.OnClickListener
{

    DismissDialogListener(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();
    }

    final Dialog dialog;
}
