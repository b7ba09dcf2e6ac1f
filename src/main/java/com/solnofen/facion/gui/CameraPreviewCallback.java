/*
 * Handles each camera preview frame. If a tablet observer is waiting, it first stores the frame
 * for the screenshot and releases processingLatch. It then passes the frame to MainView and, when
 * the stability tracker has a sample ready, redraws the heart-rate chart, or the breath-rate chart
 * when heart rate is not measured. The buffer is returned to the camera last.
 */
package com.solnofen.facion.gui;

import android.hardware.Camera;

import java.util.concurrent.CountDownLatch;

class CameraPreviewCallback implements Camera.PreviewCallback {
    final MainView mainView;

    CameraPreviewCallback(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (mainView.isTablet && mainView.suspended){
            synchronized (mainView.stateLock){
                // stateLock is shared with FrameProcessingTask's face export, so the frame data is
                // never swapped during an export.
                mainView.screenshotWriter.setFrameData(data);
            }
            // Read into a local because the waiting observer nulls the field in its finally block.
            CountDownLatch latch = mainView.processingLatch;
            if (latch != null){
                latch.countDown();
            }
            mainView.suspended = false;
        }
        mainView.processFrame(data);
        mainView.stabilityTracker.tick();
        if(mainView.stabilityTracker.isSampleReady()){
            // time to redraw
            if (mainView.vitalTypes.contains(MeasureType.HeartRate) && mainView.heartRateView != null){
                mainView.heartRateView.postInvalidate();
            } else if (mainView.vitalTypes.contains(MeasureType.BreathRate) && mainView.breathRateView != null){
                mainView.breathRateView.postInvalidate();
            }

        }
        // Gives the buffer back to the camera's queue for reuse, once this frame is done with.
        mainView.camera.addCallbackBuffer(data);
    }
}
