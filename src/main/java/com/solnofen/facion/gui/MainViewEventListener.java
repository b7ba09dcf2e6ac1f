/*
 * Takes measurement events, rounds one-time heart rates, and pushes them to the view's vitals and
 * chart. On tablets it shares lock-guarded flags and latches with MainView and may block the
 * calling thread until another thread releases it. After a stop it decrements pendingObservers; at
 * zero it may queue a screenshot and restart measuring. It submits history and Google Fit tasks to
 * the view's executor, and posts hide events to the UI thread.
 */
package com.solnofen.facion.gui;

import android.util.Log;

import com.solnofen.facion.algo.Listener;
import com.solnofen.facion.gui.history.Reading;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

/**
 * Event listener for the main view.
 */
class MainViewEventListener implements Listener {
    final MainView view;
    final FacionAndroidActivity activity;

    MainViewEventListener(MainView view, FacionAndroidActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    public void handleEvent(MeasurementEvent event) {
        // While the chart view is null, every event is dropped, hide events included.
        if (view.heartRateView != null) {
            if (event.type == MeasurementType.RATE_ONETIME) {
                if (view.stable) {
                    view.stable = false;
                }

                // The cast fails if the value is not a Double. Adding 0.5 before truncating rounds
                // half up for positive values: 71.6 gives 72, and 71.4 gives 71.
                view.heartbeatForShare = (int) ((Double) event.value + 0.5);

                // rendering
                if (view.isTablet) {
                    synchronized (view.stopLock) {
                        // On a tablet that is not stopped, the view is updated and the method
                        // returns, so none of the stop handling runs.
                        if (!view.stopped)
                        {
                            view.notifyVitalUpdate(view.heartbeatForShare, MeasureType.HeartRate);
                            view.heartRateView.setHeartBeat((Double) event.value);
                            view.heartRateView.postInvalidate();
                            return;
                        } else if (view.stopLatch == null) {
                            // The null check means only the first event after a stop creates this
                            // latch, sized to the number of vital types.
                            view.stopLatch = new CountDownLatch(view.vitalTypes.size());
                        }
                    }
                }
                // Reached on phones, or on tablets once stopped.
                view.notifyVitalUpdate(view.heartbeatForShare, MeasureType.HeartRate);
                view.heartRateView.setHeartBeat((Double) event.value);
                view.heartRateView.postInvalidate();

                if (view.isTablet) {
                    synchronized (view.processingLock) {
                        if (view.stopped) {
                            // A fresh latch with a count of one makes the await below block until
                            // another thread counts it down.
                            view.processingLatch = new CountDownLatch(1);
                        } else {
                            return;
                        }
                    }
                    // Set outside the lock, just before this thread blocks.
                    view.suspended = true;
                    try {
                        // wait until the latch is released
                        view.processingLatch.await();
                    } catch (InterruptedException e) {
                        // When interrupted, it logs and skips all stop handling, but the finally
                        // block still clears the latch.
                        Log.e(MainView.class.getSimpleName(), "", e);
                        return;
                    } finally {
                        // Cleared so the next stopped event creates a new latch.
                        view.processingLatch = null;
                    }
                }

                // stop signal...
                if (view.stopped) {
                    // countdown if there are still pending observers
                    int pending = view.pendingObservers.decrementAndGet();

                    // generate screenshot if there are no pending observers
                    if (pending == 0 && view.isTablet) {
                        // The screenshot is taken only on tablets, and only by the event that
                        // brings the pending count to zero.
                        Runnable screenshootTask = view.createScreenshotTask(view.screenshotWriter);
                        try {
                            view.executor.submit(screenshootTask);
                        } catch (RejectedExecutionException e) {
                            Log.e(MainView.class.getSimpleName(), "", e);
                        }
                    }

                    // restart if there are no pending observers
                    if (pending == 0 && !FacionUtils.isContinuousModeEnabled()) {
                        // Measuring restarts only when no observers are pending and continuous
                        // mode is off.
                        view.activity.onPlayToggled();
                        view.signalReset = true;
                        view.heartRateView.startCharting();
                    }
                    // History and Google Fit tasks are submitted on every stopped event, whatever
                    // the pending count.
                    if (FacionUtils.isHistoryModeEnabled()) {
                        Reading reading = new Reading();
                        // The timestamp is set to zero, the value holds the current time in
                        // milliseconds, and the count holds the rounded heart rate.
                        reading.setTimestamp(0);
                        reading.setValue((System.currentTimeMillis()));
                        reading.setCount(view.heartbeatForShare);
                        reading.setHuman(view.heartRateIndicator.getHuman());
                        Runnable writeData = view.createFrameTask(reading, Size.of(view.previewWidth, view.previewHeight),
                                EnumSet.of(MeasureType.HeartRate));
                        try {
                            view.executor.submit(writeData);
                        } catch (RejectedExecutionException e) {
                            Log.e(MainView.class.getSimpleName(), "", e);
                        }
                    }

                    if (FacionUtils.isGoogleFitEnabled()) {
                        // Submit to the background thread pool
                        Runnable task = view.createGoogleFitTask(view.heartbeatForShare);
                        try {
                            view.executor.submit(task);
                        } catch (RejectedExecutionException e) {
                            Log.e(MainView.class.getSimpleName(), "", e);
                        }
                    }

                }
            } else if (event.type == MeasurementType.HB_HIDE_ONETIME) {
                // runOnUiThread runs the task at once when already on the UI thread, and posts it
                // otherwise.
                activity.runOnUiThread(new HideHeartRateTask(this));
            }
        }
    }

    @Override
    public void onEvent(Object o) {
        // Any object that is not a MeasurementEvent throws ClassCastException here.
        handleEvent((MeasurementEvent) o);
    }
}
