package com.solnofen.facion.gui;

import android.content.DialogInterface;

class GoogleFitDialogShownListener 	implements android.content.DialogInterface.OnClickListener
{
	final FacionAndroidActivity activity;
    
    GoogleFitDialogShownListener(FacionAndroidActivity facionandroidactivity)
    {
    	activity = facionandroidactivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i)
    {
    	// Sets the same flag as the connect button but never connects.
    	FacionApplication.getInstance().getPreferences().setBoolean("isGoogleFitDialogShown", Boolean.valueOf(true));
    }
}
