/*
 * Waits until stopLatch reaches zero, draws the result overlay through the CameraFrame, and
 * reports the measuring change when an overlay was drawn. It then posts FlipperStartTask to the UI
 * thread. stopLatch must be created before this runs.
 */
package com.solnofen.facion.gui;

import android.app.Activity;
import android.util.Log;

/**
 * Task that waits for the {@link MainView#stopLatch} to be counted down and
 * draws the result overlay.
 */
class LatchAwaitTask implements Runnable {
    final MainView mainView;
    final CameraFrame gate;

    LatchAwaitTask(MainView mainView, CameraFrame gate) {
        this.mainView = mainView;
        this.gate = gate;
    }

    @Override
    public void run() {
        assert mainView.stopLatch != null;
        try {
            mainView.stopLatch.await();
        } catch (InterruptedException e) {
            Log.e("MainView", "", e);
            return;
        } finally {
            // Cleared even on interrupt, because BreathRateObserver creates a new latch only when
            // the field is null.
            mainView.stopLatch = null;
        }
        if (gate.drawOverlay(mainView)) {
            ((FacionAndroidActivity) mainView.getContext()).onMeasuringChanged(true);
        }
        Activity activity = (Activity) mainView.getContext();
        activity.runOnUiThread(new FlipperStartTask(this));


    }
}
