package com.solnofen.facion.gui;

import android.widget.CompoundButton;

class CameraPreviewToggleListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final FacionAndroidActivity activity;
    
    CameraPreviewToggleListener(FacionAndroidActivity facionandroidactivity)
    {
    	activity = facionandroidactivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean ischecked)
    {
        activity.playClickSound();
        int cameraPrviewFormat = activity.mainView.getCameraPreviewFormat();
        // Measurement starts or stops only when the preview format is 17. Otherwise checking shows
        // a toast with the format number, and unchecking does nothing.
        if(cameraPrviewFormat != 17)
        {
            if(ischecked)
                FacionUtils.showToast(activity.getString(R.string.unable_start_due_to_camera_preview_format, new Object[] {
                    Integer.valueOf(cameraPrviewFormat)
                }));
        } else
        if(ischecked)
            activity.mainView.start(true);
        else
            activity.mainView.stopProcessing();
    }

    
}
