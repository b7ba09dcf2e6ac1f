/*
 * Dialog cancel listener that remembers whether measuring was running when the dialog appeared, so
 * backing out of the dialog can start the MainView again.
 */
package com.solnofen.facion.gui;

import android.content.DialogInterface;

class RestartOnCancelListener
    implements DialogInterface.OnCancelListener
{
    final FacionAndroidActivity activity;
    /**
     * Copied at construction, so later changes to the measuring state don't affect what cancelling
     * does.
     */
    final boolean wasMeasuring;
    
    RestartOnCancelListener(FacionAndroidActivity activity, boolean wasMeasuring)
    {
    	this.activity = activity;
        this.wasMeasuring = wasMeasuring;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // When wasMeasuring is true, cancelling calls start(false). Otherwise it does
        // nothing.
        if(wasMeasuring)
            activity.mainView.start(false);
    }
    
}
