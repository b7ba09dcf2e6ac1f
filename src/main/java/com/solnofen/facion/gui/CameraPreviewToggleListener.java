package com.solnofen.facion.gui;

import android.graphics.ImageFormat;
import android.widget.CompoundButton;

class CameraPreviewToggleListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{
    final FacionAndroidActivity activity;
    
    CameraPreviewToggleListener(FacionAndroidActivity activity)
    {
    	this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        activity.playClickSound();
        int cameraPreviewFormat = activity.mainView.getCameraPreviewFormat();
        // Measurement starts or stops only when the preview format is NV21. Otherwise checking shows
        // a toast with the format number, and unchecking does nothing.
        if(cameraPreviewFormat != ImageFormat.NV21)
        {
            if(isChecked)
                FacionUtils.showToast(activity.getString(R.string.unable_start_due_to_camera_preview_format, new Object[] {
                    Integer.valueOf(cameraPreviewFormat)
                }));
        } else
        if(isChecked)
            activity.mainView.start(true);
        else
            activity.mainView.stopProcessing();
    }

    
}
