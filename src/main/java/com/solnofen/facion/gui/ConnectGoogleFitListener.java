/*
 * Dialog button handler that starts the Google Fit connection, records that the Google Fit dialog
 * was shown, and sends an analytics event.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

class ConnectGoogleFitListener 	implements android.content.DialogInterface.OnClickListener
{
	final FacionAndroidActivity activity;
    
    ConnectGoogleFitListener(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	// connect() calls the client directly, so buildClient or restoreState must have run before
    	// this click.
    	GoogleFitRecorder.getInstance().connect();
		// Setting this flag is what GoogleFitDialogShownListener also does, so either button stops
		// the prompt.
		FacionApplication.getInstance().getPreferences().setBoolean("isGoogleFitDialogShown", Boolean.valueOf(true));
		 final Tracker tracker = ((FacionApplication) activity.getApplication()).getTracker(TrackerType.APP_TRACKER);
		 // getTracker may return null; then no analytics event is sent.
		 if(tracker != null)
	   		  tracker.send((new HitBuilders.EventBuilder()).setCategory("Google Fit").setAction("Connect to Google Fit").setLabel("Connect Now Button").build());
    }
}
