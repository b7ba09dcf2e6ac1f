/*
 * Checks PulseProcessor with a synthetic red brightness wave and IirFilterStep with a running sum.
 * A clean 72 per minute wave must give one final rate within 2, pure noise must give only -1
 * rates, and the filter must apply its coefficients in the stated order.
 */
package com.solnofen.facion.algo;

import static com.solnofen.facion.algo.SampleFeed.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnofen.facion.algo.step.IirFilterStep;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Feeds the finger-mode estimator as SignalQueueConsumer does: addSample, 16 samples per second,
 * the finger brightness in the red channel.
 */
public class PulseProcessorTest {

    /**
     * rates collects the events from addRateObserver; pulses collects addPulseObserver's, which is
     * where the final rate arrives.
     */
    private final List<MeasurementEvent> rates = new ArrayList<>();
    private final List<MeasurementEvent> pulses = new ArrayList<>();

    private void feed(double pulseAmplitude, double noiseAmplitude) {
        PulseProcessor processor = new PulseProcessor(16);
        processor.addRateObserver(e -> rates.add((MeasurementEvent) e));
        processor.addPulseObserver(e -> pulses.add((MeasurementEvent) e));
        // Base 200 for 20 seconds gives 320 samples; the green, blue and fourth channels stay 0.
        for (double red : SampleFeed.wave(200, pulseAmplitude, 1.2, noiseAmplitude, 20)) { // 72 per minute
            processor.addSample(ColorSample.of(red, 0, 0, 0));
        }
    }

    @Test
    public void fingerWaveReportsRateOnce() {
        feed(10.0, 0.0);
        List<Double> final_ = values(pulses, MeasurementType.RATE_ONETIME);
        assertEquals(1, final_.size());
        assertEquals(72.0, final_.get(0), 2.0);
    }

    @Test
    public void noPulseGivesMinusOneAndNoFinalRate() {
        // No wave, only unit noise: every reported rate must be -1, and at least one must be
        // reported.
        feed(0.0, 1.0);
        assertTrue(values(pulses, MeasurementType.RATE_ONETIME).isEmpty());
        List<Double> rateValues = values(rates, MeasurementType.RATE);
        assertFalse(rateValues.isEmpty());
        for (double rate : rateValues) {
            assertEquals(-1.0, rate, 0.0);
        }
    }

    @Test
    public void iirFilterPairsCoefficientsWithNewestSamplesFirst() {
        // y[n] = x[n] + y[n-1]: b0 takes the newest input and a1 the newest output.
        IirFilterStep filter = new IirFilterStep(new double[] {1.0, 0.0}, new double[] {1.0, -1.0, 0.0});
        List<Double> out = new ArrayList<>();
        filter.setDownstream(v -> { out.add((Double) v); return null; });
        for (double x : new double[] {1.0, 2.0, 3.0, 4.0}) {
            filter.evaluate(x);
        }
        // The first input gives no output; then 2 = 2 + 0, 5 = 3 + 2 and 9 = 4 + 5.
        assertEquals(Arrays.asList(2.0, 5.0, 9.0), out);
    }
}
