package com.solnofen.facion.gui;

import android.content.DialogInterface;

class DismissFlagListener
    implements android.content.DialogInterface.OnDismissListener
{
	final FacionAndroidActivity activity;
    final boolean stopPreview;
    

    DismissFlagListener(FacionAndroidActivity facionandroidactivity, boolean stopPreview)
    {
    	activity = facionandroidactivity;
        this.stopPreview = stopPreview;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(stopPreview)
            activity.mainView.start(false);
        // isSharing is cleared on every dismiss, regardless of stopPreview.
        activity.isSharing = false;
    }
    
}
