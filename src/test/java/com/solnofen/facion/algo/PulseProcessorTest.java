package com.solnofen.facion.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Feeds the finger-mode estimator as SignalQueueConsumer does: addSample, 16 samples per second,
 * the finger brightness in the red channel.
 */
public class PulseProcessorTest {

    private final List<MeasurementEvent> rates = new ArrayList<>();
    private final List<MeasurementEvent> pulses = new ArrayList<>();

    private void feed(double pulseAmplitude, double noiseAmplitude) {
        PulseProcessor processor = new PulseProcessor(16);
        processor.addRateObserver(e -> rates.add((MeasurementEvent) e));
        processor.addPulseObserver(e -> pulses.add((MeasurementEvent) e));
        Random noise = new Random(1);
        for (int i = 0; i < 16 * 20; i++) {
            double red = 200 + pulseAmplitude * Math.sin(2 * Math.PI * 1.2 * i / 16.0) // 72 per minute
                    + noiseAmplitude * noise.nextGaussian();
            processor.addSample(ColorSample.of(red, 0, 0, 0));
        }
    }

    private List<Double> values(List<MeasurementEvent> events, MeasurementType type) {
        List<Double> out = new ArrayList<>();
        for (MeasurementEvent e : events) {
            if (e.type == type) out.add((Double) e.value);
        }
        return out;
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
        feed(0.0, 1.0);
        assertTrue(values(pulses, MeasurementType.RATE_ONETIME).isEmpty());
        List<Double> rateValues = values(rates, MeasurementType.RATE);
        assertFalse(rateValues.isEmpty());
        for (double rate : rateValues) {
            assertEquals(-1.0, rate, 0.0);
        }
    }
}
