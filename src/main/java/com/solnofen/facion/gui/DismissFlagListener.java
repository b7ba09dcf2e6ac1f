/*
 * On dismiss of a dialog, restarts measurement if it was running when the listener was built, and
 * always clears the activity's sharing flag.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class DismissFlagListener
    implements android.content.DialogInterface.OnDismissListener
{
	final FacionAndroidActivity activity;
    /**
     * Captured at construction; it is not re-read when the dismiss happens.
     */
    final boolean wasMeasuring;
    

    DismissFlagListener(FacionAndroidActivity activity, boolean wasMeasuring)
    {
    	this.activity = activity;
        this.wasMeasuring = wasMeasuring;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(wasMeasuring)
            activity.mainView.start(false);
        // isSharing is cleared on every dismiss, regardless of wasMeasuring.
        activity.isSharing = false;
    }
    
}
