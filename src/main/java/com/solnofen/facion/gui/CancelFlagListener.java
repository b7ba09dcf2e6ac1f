/*
 * On cancel of a dialog, restarts measurement if it was running when the listener was built, and
 * always clears the activity's sharing flag.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class CancelFlagListener
    implements android.content.DialogInterface.OnCancelListener
{
	final FacionAndroidActivity activity;
    /**
     * Captured at construction; it is not re-read when the cancel happens.
     */
    final boolean wasMeasuring;

    CancelFlagListener(FacionAndroidActivity activity, boolean wasMeasuring)
    {
    	this.activity = activity;
        this.wasMeasuring = wasMeasuring;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(wasMeasuring)
            activity.mainView.start(false);
        // isSharing is cleared on every cancel, regardless of wasMeasuring.
        activity.isSharing = false;
    }
}
