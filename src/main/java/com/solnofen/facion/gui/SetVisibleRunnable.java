/*
 * Runnable that shows or hides the activity's share menu item. It does nothing while that item is
 * null.
 */
package com.solnofen.facion.gui;

class SetVisibleRunnable
    implements Runnable
{
    final FacionAndroidActivity activity;
    /**
     * Fixed at construction, so show and hide requests each need their own instance.
     */
    final boolean visible;
    
    SetVisibleRunnable(FacionAndroidActivity activity, boolean visible)
    {
    	this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run()
    {
        if(activity.shareMenuItem != null)
            activity.shareMenuItem.setVisible(visible);
    }
}
