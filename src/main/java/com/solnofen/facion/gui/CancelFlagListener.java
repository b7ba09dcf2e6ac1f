package com.solnofen.facion.gui;

import android.content.DialogInterface;

class CancelFlagListener
    implements android.content.DialogInterface.OnCancelListener
{
	final FacionAndroidActivity activity;
    final boolean stopPreview;

    CancelFlagListener(FacionAndroidActivity facionandroidactivity, boolean stopPreview)
    {
    	activity = facionandroidactivity;
        this.stopPreview = stopPreview;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(stopPreview)
            activity.mainView.start(false);
        // isSharing is cleared on every cancel, regardless of stopPreview.
        activity.isSharing = false;
    }
}
