/*
 * Runnable that clicks the play button only when it is checked, so turning it off goes through the
 * button's own click handling.
 */
package com.solnofen.facion.gui;

class CheckedClickRunnable
    implements Runnable
{
    final FacionAndroidActivity activity;
    
    CheckedClickRunnable(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void run()
    {
        if(activity.playButton.isChecked())
            activity.playButton.performClick();
    }
    
}
