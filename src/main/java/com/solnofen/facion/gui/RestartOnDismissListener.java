/*
 * Restarts measurement when a dialog closes, but only if measurement was running when this
 * listener was built.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class RestartOnDismissListener
    implements android.content.DialogInterface.OnDismissListener
{
	final FacionAndroidActivity activity;
    /**
     * Fixed at construction, so a later change in measuring state is not seen when the dialog is
     * dismissed.
     */
    final boolean wasMeasuring;

    RestartOnDismissListener(FacionAndroidActivity activity, boolean wasMeasuring)
    {
    	this.activity = activity;
        this.wasMeasuring = wasMeasuring;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // When wasMeasuring is true, dismissing calls start(false). Otherwise it does
        // nothing.
        if(wasMeasuring)
            activity.mainView.start(false);
    }
}
