/*
 * Handles breath-rate events and acts only on one-time results: it rounds the rate, publishes it
 * to MainView and, once measurement has stopped, finishes the run. On tablets it hands off to
 * camera frames through latches. Under stopLock it creates stopLatch with one count per vital
 * type, then under processingLock it creates processingLatch and blocks until
 * CameraPreviewCallback stores a frame and counts the latch down. The observer that brings
 * pendingObservers to zero queues the screenshot and stops playback unless continuous mode is on.
 * In history mode a reading is saved on the executor.
 */
package com.solnofen.facion.gui;

import android.util.Log;

import com.solnofen.facion.algo.Listener;
import com.solnofen.facion.gui.history.Reading;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

/**
 * {@link Listener} implementation that is notified when the current breath rate estimate changes.
 */
class BreathRateObserver implements Listener {
    final MainView mainView;

    BreathRateObserver(MainView mainView) {
        this.mainView = mainView;
    }

    public void onBreathRateOneTime(MeasurementEvent value) {
        if (value.type == MeasurementType.RATE_ONETIME) {
            double rate = (Double) value.value;
            // Rounds half up for positive rates: 14.5 becomes 15 and 14.4 becomes 14.
            mainView.breathRateForShare = (int) (0.5 + rate);
            if (mainView.isTablet) {
                synchronized (mainView.stopLock) {
                    if (mainView.stopped) {
                        // The latch is created only once per stop; a later result that finds it
                        // already set reuses it.
                        if (mainView.stopLatch == null) {
                            mainView.stopLatch = new CountDownLatch(mainView.vitalTypes.size());
                        }
                    } else {
                        // A tablet that is still measuring only publishes the value; none of the
                        // finishing work runs.
                        mainView.notifyVitalUpdate(mainView.breathRateForShare, MeasureType.BreathRate);
                        return;
                    }
                }
            }
            mainView.notifyVitalUpdate(mainView.breathRateForShare, MeasureType.BreathRate);
            if (mainView.isTablet) {
                synchronized (mainView.processingLock) {
                    if (mainView.stopped) {
                        mainView.processingLatch = new CountDownLatch(1);
                    } else {
                        return;
                    }
                }
                // Set only after processingLatch exists, so the frame callback that reacts to this
                // flag finds a latch to count down.
                mainView.suspended = true;
                try {
                    mainView.processingLatch.await();
                } catch (InterruptedException e) {
                    Log.e("MainView", "", e);
                    return;
                } finally {
                    // Cleared even on interrupt, so later frames find no latch and skip the
                    // countdown.
                    mainView.processingLatch = null;
                }
            }
            if (mainView.stopped) {
                // Each stopped result decrements once; only the call that reaches 0 does the
                // screenshot and playback toggle.
                int remaining = mainView.pendingObservers.decrementAndGet();
                if (remaining == 0 && mainView.isTablet) {
                    Runnable task = mainView.createScreenshotTask(mainView.screenshotWriter);

                    /** Let's submit this task to an executor managed by the ExecutorService **/
                    try {
                        mainView.executor.submit(task);
                    } catch (RejectedExecutionException e) {
                        Log.e("MainView", "", e);
                    }
                }
                if (remaining == 0 && !FacionUtils.isContinuousModeEnabled()) {
                    mainView.activity.onPlayToggled();
                    mainView.fingerNotDetected = true;
                    mainView.breathRateView.startCharting();
                }
                if (FacionUtils.isHistoryModeEnabled()) {
                    Reading reading = new Reading();
                    // The value holds wall-clock milliseconds and the timestamp stays 0;
                    // FrameProcessingTask divides the value by 1000 to store seconds.
                    reading.setTimestamp(0L);
                    reading.setValue(System.currentTimeMillis());
                    reading.setCount(mainView.breathRateForShare);
                    reading.setHuman(mainView.breathRateIndicator.getHuman());
                    Runnable task = mainView.createFrameTask(reading,
                            Size.of(mainView.previewWidth, mainView.previewHeight), EnumSet.of(MeasureType.BreathRate));
                    try {
                        mainView.executor.submit(task);
                    } catch (RejectedExecutionException e) {
                        Log.e("MainView", "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onEvent(Object event) {
        onBreathRateOneTime((MeasurementEvent) event);
    }
}
