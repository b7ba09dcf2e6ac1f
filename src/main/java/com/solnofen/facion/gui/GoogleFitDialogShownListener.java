/*
 * Dialog button handler that only stores "isGoogleFitDialogShown" as true. Unlike
 * ConnectGoogleFitListener, it neither connects nor sends an analytics event.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class GoogleFitDialogShownListener 	implements android.content.DialogInterface.OnClickListener
{
	final FacionAndroidActivity activity;
    
    GoogleFitDialogShownListener(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	FacionApplication.getInstance().getPreferences().setBoolean("isGoogleFitDialogShown", Boolean.valueOf(true));
    }
}
