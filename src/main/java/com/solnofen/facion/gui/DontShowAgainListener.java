/*
 * Click handler that stores "dontshowagain" as true through the given editor, committing
 * synchronously, and then closes the dialog.
 */
package com.solnofen.facion.gui;

import android.app.Dialog;
import android.view.View;

final class DontShowAgainListener
    implements android.view.View.OnClickListener
{

    DontShowAgainListener(android.content.SharedPreferences.Editor editor, Dialog dialog)
    {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        // With a null editor the flag is skipped, but the dialog still closes.
        if(editor != null)
        {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }

    final android.content.SharedPreferences.Editor editor;
    final Dialog dialog;
}
