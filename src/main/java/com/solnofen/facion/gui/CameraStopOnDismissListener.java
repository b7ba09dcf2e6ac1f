package com.solnofen.facion.gui;

import android.content.DialogInterface;

class CameraStopOnDismissListener
    implements android.content.DialogInterface.OnDismissListener
{
	final FacionAndroidActivity activity;
    final boolean stopPreview;

    CameraStopOnDismissListener(FacionAndroidActivity facionandroidactivity, boolean stopPreview)
    {
    	this.activity = facionandroidactivity;
        this.stopPreview = stopPreview;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // When stopPreview is true, dismissing calls start(false). Otherwise it does
        // nothing.
        if(stopPreview)
            activity.mainView.start(false);
    }
}
