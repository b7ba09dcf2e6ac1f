/*
 * Handles heart-rate events and acts only on one-time results: it rounds the rate, publishes it to
 * MainView and, once measurement has stopped, does the closing work. The observer that brings
 * pendingObservers to zero stops playback and sets signalReset unless continuous mode is on.
 * History and fitness saves are handed to MainView's executor as separate tasks.
 */
package com.solnofen.facion.gui;

import android.util.Log;

import com.solnofen.facion.algo.Listener;
import com.solnofen.facion.gui.history.Reading;

import java.util.EnumSet;
import java.util.concurrent.RejectedExecutionException;

/**
 * {@link Listener} implementation that is notified when the current heart rate estimate changes.
 */
class HeartRateObserver implements Listener {
    final MainView mainView;

    HeartRateObserver(MainView mainView) {
        this.mainView = mainView;
    }

    public void onRateOneTime(MeasurementEvent value) {
        if (value.type == MeasurementType.RATE_ONETIME) {
            /** This is where we place the final heartRate callback **/
            double rate = (Double) value.value;
            // Rounds half up for positive rates, for example 71.5 becomes 72.
            mainView.heartbeatForShare = (int) (0.5 + rate);
            mainView.notifyVitalUpdate(mainView.heartbeatForShare, MeasureType.HeartRate);

            if (mainView.stopped) {
                int remaining = mainView.pendingObservers.decrementAndGet();
                if (remaining == 0 && !FacionUtils.isContinuousModeEnabled()) {
                    mainView.activity.onPlayToggled();
                    // While signalReset is true, SignalQueueConsumer feeds no samples to either
                    // heart-rate estimator.
                    mainView.signalReset = true;
                    mainView.heartRateView.startCharting();
                }
                if (FacionUtils.isHistoryModeEnabled()) {
                    Reading reading = new Reading();
                    reading.setTimestamp(0L);
                    // Milliseconds go into the value field, which FrameProcessingTask turns into
                    // seconds by dividing by 1000.
                    reading.setValue(System.currentTimeMillis());
                    reading.setCount(mainView.heartbeatForShare);
                    reading.setHuman(mainView.breathRateIndicator.getHuman());
                    Runnable task = mainView.createFrameTask(reading,
                            Size.of(mainView.previewWidth, mainView.previewHeight), EnumSet.of(MeasureType.HeartRate));
                    try {
                        mainView.executor.submit(task);
                    } catch (RejectedExecutionException e) {
                        Log.e("MainView", "", e);
                    }
                }
                if (FacionUtils.isGoogleFitEnabled()) {
                    Runnable fitTask = mainView.createGoogleFitTask(mainView.heartbeatForShare);
                    try {
                        mainView.executor.submit(fitTask);
                    } catch (RejectedExecutionException e) {
                        Log.e("MainView", "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onEvent(Object event) {
        onRateOneTime((MeasurementEvent) event);
    }
}
