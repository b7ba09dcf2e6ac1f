package com.solnofen.facion.gui;

import android.content.DialogInterface;

class CameraStopOnCancelListener
    implements DialogInterface.OnCancelListener
{
    final FacionAndroidActivity activity;
    final boolean stopPreview;
    
    CameraStopOnCancelListener(FacionAndroidActivity facionandroidactivity, boolean stopPreview)
    {
    	activity = facionandroidactivity;
        this.stopPreview = stopPreview;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // When stopPreview is true, cancelling calls start(false). Otherwise it does
        // nothing.
        if(stopPreview)
            activity.mainView.start(false);
    }
    
}
