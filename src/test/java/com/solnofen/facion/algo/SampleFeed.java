/*
 * Shared by the estimator tests: wave builds a sampled sine with optional noise, and values pulls
 * the numbers out of the recorded events of one type.
 */
package com.solnofen.facion.algo;

import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Test helper for the estimators: samples as SignalQueueConsumer hands them on, 16 a second, and
 * the values of the events the estimators report.
 */
final class SampleFeed {
    private SampleFeed() {
    }

    /**
     * Seconds of base + amplitude * sin(2 pi hertz t) + noiseAmplitude * (Gaussian noise, seeded),
     * 16 samples a second.
     */
    static double[] wave(double base, double amplitude, double hertz, double noiseAmplitude, int seconds) {
        // A fresh Random(1) on each call gives every call the same noise, so results repeat.
        Random noise = new Random(1);
        double[] samples = new double[16 * seconds];
        for (int i = 0; i < samples.length; i++) {
            // For example, wave(100, 5, 0.25, 0, 60) gives 960 samples, with one cycle every 64.
            samples[i] = base + amplitude * Math.sin(2 * Math.PI * hertz * i / 16.0)
                    + noiseAmplitude * noise.nextGaussian();
        }
        return samples;
    }

    /** The values of the events of this type, in order. */
    static List<Double> values(List<MeasurementEvent> events, MeasurementType type) {
        List<Double> out = new ArrayList<>();
        for (MeasurementEvent e : events) {
            // Every matching event must carry a Double, or the cast throws.
            if (e.type == type) out.add((Double) e.value);
        }
        return out;
    }
}
