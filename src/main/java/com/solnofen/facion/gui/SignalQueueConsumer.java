/*
 * Worker loop that takes results from MainView's resultQueue and routes them to the estimators
 * until processing is turned off. Entries 0–2 of each result are color channels and entry 3 is the
 * breath signal. In finger mode, heart rate goes to the camera estimator; otherwise it goes to the
 * finger estimator.
 */
package com.solnofen.facion.gui;

import android.util.Log;

import com.solnofen.facion.algo.ColorSample;

class SignalQueueConsumer implements Runnable {
    final MainView mainView;

    SignalQueueConsumer(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        do {
            try {
                Double[] result = (Double[]) mainView.resultQueue.take();
                // take blocks, so a change to processing is only noticed when the next item
                // arrives.
                if (!mainView.processing) {
                    break;
                }
                // EMPTY_SAMPLE is compared by identity; when signalReset is off, an empty sample
                // resets the processors.
                if (mainView.signalReset || result != MainView.EMPTY_SAMPLE) {
                    if (mainView.isHeartRateEnabled() && !mainView.signalReset) {
                        ColorSample rgb = ColorSample.of(result[0], result[1], result[2], 0);
                        if (mainView.fingerMode) {
                            if (mainView.running) {
                                mainView.heartRateCameraEstimator.processSample(rgb);
                            } else {
                                // Until addSample returns true, samples keep going to addSample;
                                // after that they go to processSample.
                                mainView.running = mainView.heartRateCameraEstimator.addSample(rgb);
                            }
                        } else {
                            mainView.heartRateFingerEstimator.addSample(rgb);
                        }
                    }
                    if (mainView.isBreathRateEnabled() && !mainView.fingerNotDetected) {
                        mainView.breathRateEstimator.addSample(ColorSample.of(result[3].doubleValue(), 0, 0, 0));
                    }
                } else {
                    mainView.resetProcessors();
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop goes on for as long as processing stays
                // true.
                Log.e("MainView", "", e);
            }
        } while (mainView.processing);
    }
}
