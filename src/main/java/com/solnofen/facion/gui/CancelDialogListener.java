/*
 * Dialog button handler that dismisses the activity's daily tips dialog, whichever button was
 * pressed and whichever dialog raised the click.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class CancelDialogListener
    implements android.content.DialogInterface.OnClickListener
{
    final FacionAndroidActivity activity;
    
    CancelDialogListener(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.dailyTipsDialog.dismiss();
    }
    
}
