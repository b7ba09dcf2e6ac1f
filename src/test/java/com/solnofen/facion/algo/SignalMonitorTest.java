/*
 * Checks SignalMonitor on a synthetic vertical position. A 0.25 Hz swing of 5 around 100 for 60
 * seconds must give one final breath rate within 0.5 of 15, and noise alone must report -1 with no
 * final rate.
 */
package com.solnofen.facion.algo;

import static com.solnofen.facion.algo.SampleFeed.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Feeds the breath estimator as SignalQueueConsumer does: addSample with the vertical position in
 * the red channel, 16 samples per second.
 */
public class SignalMonitorTest {

    /**
     * rates records the events from addRateObserver; breaths records addBreathObserver's, which is
     * where the final rate arrives.
     */
    private final List<MeasurementEvent> rates = new ArrayList<>();
    private final List<MeasurementEvent> breaths = new ArrayList<>();

    private void feed(double motionAmplitude, double noiseAmplitude) {
        SignalMonitor monitor = new SignalMonitor(16);
        monitor.addRateObserver(e -> rates.add((MeasurementEvent) e));
        monitor.addBreathObserver(e -> breaths.add((MeasurementEvent) e));
        // 960 samples at 64 per breath gives 15 full cycles.
        for (double y : SampleFeed.wave(100, motionAmplitude, 0.25, noiseAmplitude, 60)) { // 15 per minute
            monitor.addSample(ColorSample.of(y, 0, 0, 0));
        }
    }

    @Test
    public void slowVerticalMotionReportsBreathsPerMinute() {
        feed(5.0, 0.0);
        List<Double> final_ = values(breaths, MeasurementType.RATE_ONETIME);
        assertEquals(1, final_.size());
        assertEquals(15.0, final_.get(0), 0.5);
    }

    @Test
    public void jitterWithoutBreathingGivesMinusOne() {
        feed(0.0, 1.0);
        assertTrue(values(breaths, MeasurementType.RATE_ONETIME).isEmpty());
        // Only the presence of -1 is required here, whereas the pulse test demands that every rate
        // be -1.
        assertTrue(values(rates, MeasurementType.RATE).contains(-1.0));
    }
}
