/*
 * Watches the red value of each sample for a change from positive to negative and treats the
 * samples between two such crossings as one interval. Intervals inside the allowed period range
 * are kept and others recorded as 0.0; the stage then reports the rate from the mean of the kept
 * intervals, or -1.0 once too many recorded intervals are bad, each with a confidence event of
 * plus or minus 0.2.
 */
package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.RingBuffer;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

/**
 * Estimates a rate from the intervals between positive-to-negative
 * crossings of the red channel.
 *
 * In: ColorSample.of(+1, 0, 0, t), ColorSample.of(-1, 0, 0, t)
 * Out: ColorSample.of(r, 0, 0, t)
 */
public class RateEstimatorStage extends AbstractStage {
    private RingBuffer intervals;
    private Double lastRate;
    private long lastCountAt;
    private Double previousValue;
    private Double currentValue;
    private double confidence = 0.0;
    private long beatCounter;
    private final double minPeriodMs;
    private final double maxPeriodMs;
    private int sampleHz;
    private int intervalWindow;
    private final int maxBadIntervals;
    private boolean reportedOnce = false;

    public RateEstimatorStage(int freq, int listlen, int minrate, int maxrate, int numbadint) {
        this.maxBadIntervals = numbadint;
        // Rates are per minute, so the bounds become periods in milliseconds: maxrate 240 gives a
        // shortest period of 250 ms and minrate 40 a longest of 1500 ms.
        this.minPeriodMs = 60.0 / maxrate * 1000.0;
        this.maxPeriodMs = 60.0 / minrate * 1000.0;
        this.previousValue = null;
        this.currentValue = null;
        this.lastCountAt = 0;
        this.beatCounter = 0;
        this.lastRate = null;
        sampleHz = freq;
        intervalWindow = listlen;
        intervals = new RingBuffer(intervalWindow);
    }

    protected void onSample(ColorSample s) {
        currentValue = s.red;
        // beatCounter counts every sample, not every crossing, and serves as the sample clock for
        // intervals and output times.
        beatCounter++;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    protected ColorSample computeRate(ColorSample s) {
        double validSum;
        ColorSample output = null;
        int badInt;
        lastRate = null;
        if (previousValue != null && previousValue > 0 && currentValue < 0) {
            // The first crossing only sets lastCountAt, which is then at least 2, since the first
            // sample has no previous value.
            if (lastCountAt > 0) {
                // Crossings 24 samples apart at 30 Hz give 800 ms, which lies within 250 to 1500
                // ms and is kept.
                double intervalMillis = (beatCounter - lastCountAt) * 1000.0 / sampleHz;
                if (intervalMillis >= minPeriodMs && intervalMillis <= maxPeriodMs) {
                    intervals.add(intervalMillis);
                } else {
                    intervals.add(0.0);
                }
                // The running confidence is clamped to [0, 1] before this crossing adjusts it, so
                // it may sit at 1.2 or -0.2 until the next crossing.
                confidence = Math.min(1.0, Math.max(0.0, confidence));
                validSum = 0.0;
                badInt = 0;
                for (int i = 0; i < intervals.size(); i++) {
                    if ((Double) intervals.get(i) > 0) {
                        validSum += (Double) intervals.get(i);
                    } else {
                        badInt += 1;
                    }
                }

                if (badInt >= maxBadIntervals) {
                    output = ColorSample.of(-1.0, 0.0, 0.0, beatCounter);
                    dispatch(MeasurementEvent.create(-0.2, MeasurementType.CONFIDENCE));

                    confidence -= 0.2;
                } else if (validSum > 0 && (intervals.size() - badInt) > 0) {
                    // Kept intervals of 800 and 1000 ms average 900 ms, giving 60 / 0.9 = 66.7.
                    output = ColorSample.of(60.0 / ((validSum / (intervals.size() - badInt)) / 1000.0), 0.0, 0.0, beatCounter);
                    dispatch(MeasurementEvent.create(0.2, MeasurementType.CONFIDENCE));
                    confidence += 0.2;
                } else {
                    output = null;
                }

                if (output != null) {
                    // RATE_ONETIME goes out at most once per instance, when confidence after this
                    // crossing equals exactly 1.0.
                    if (!reportedOnce && confidence == 1.0) {
                        dispatch(MeasurementEvent.create(output.red, MeasurementType.RATE_ONETIME));
                        reportedOnce = true;
                    }
                    lastRate = output.red;
                }
            } else {
                output = null;
            }
            lastCountAt = beatCounter;
        }

        previousValue = currentValue;

        return output;
    }

    @Override
    protected Double getValue() {
        return lastRate;
    }

    @Override
    protected void push(Object event) {
        this.onSample((ColorSample) event);
    }

    @Override
    protected Object process(Object event) {
        return this.computeRate((ColorSample)event);
    }
}
