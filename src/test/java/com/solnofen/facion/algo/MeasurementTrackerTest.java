/*
 * Drives MeasurementTracker under Robolectric with synthetic colour samples. A green pulse at 72
 * per minute must lock and give one final rate near 72, no pulse must never lock and must report
 * -1 with the tip toast, and ZScoreStage must turn a constant input into zeros. The seeded noise
 * makes each run repeat exactly.
 */
package com.solnofen.facion.algo;

import static com.solnofen.facion.algo.SampleFeed.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solnofen.facion.algo.step.ZScoreStage;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;
import com.solnofen.facion.gui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Feeds the face-mode estimator as SignalQueueConsumer does: addSample until it locks, then
 * processSample, 16 samples per second, pulse (if any) in the green channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTrackerTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<MeasurementEvent> events = new ArrayList<>();
    /**
     * Kept so the no-pulse test can read the expected toast text from the same activity.
     */
    private Activity activity;

    /** Feeds seconds of camera samples and returns whether the tracker locked. */
    private boolean feed(double pulseAmplitude, int seconds) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 16 is the sample rate the loop below keeps; the two raw resources are passed as they
        // are.
        MeasurementTracker tracker = new MeasurementTracker(16, activity, R.raw.dt_20_157d, R.raw.dt_20_160d);
        tracker.addRateObserver(e -> events.add((MeasurementEvent) e));
        Random noise = new Random(1);
        boolean running = false;
        for (int i = 0; i < 16 * seconds; i++) {
            double pulse = pulseAmplitude * Math.sin(2 * Math.PI * 1.2 * i / 16.0); // 72 per minute
            // Red at 150 and blue at 80 stay flat apart from noise; only green at 100 carries the
            // pulse, and each channel gets unit Gaussian noise.
            ColorSample rgb = ColorSample.of(150 + noise.nextGaussian(), 100 + pulse + noise.nextGaussian(),
                    80 + noise.nextGaussian(), 0);
            if (running) {
                tracker.processSample(rgb);
            } else {
                // The first true from addSample switches every later sample to processSample.
                running = tracker.addSample(rgb);
            }
        }
        return running;
    }

    @Test
    public void greenPulseLocksAndReportsRateOnce() {
        // 30 seconds is 480 samples.
        assertTrue(feed(2.0, 30));
        List<Double> final_ = values(events, MeasurementType.RATE_ONETIME);
        assertEquals(1, final_.size());
        assertEquals(72.0, final_.get(0), 3.0);
    }

    @Test
    public void noPulseGivesMinusOneAndTheTip() {
        assertFalse(feed(0.0, 30));
        assertTrue(values(events, MeasurementType.RATE_ONETIME).isEmpty());
        assertTrue(values(events, MeasurementType.RATE).contains(-1.0));
        assertFalse(values(events, MeasurementType.HB_HIDE_ONETIME).isEmpty());
        assertEquals(activity.getString(R.string.toast_measurement_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flatSignalStandardizesToZerosNotNaN() {
        ZScoreStage stage = new ZScoreStage(4, 1);
        List<Double> out = new ArrayList<>();
        stage.setDownstream(v -> { out.add((Double) v); return null; });
        for (int i = 0; i < 12; i++) {
            stage.evaluate(5.0);
        }
        // Twelve inputs give nine outputs, so the first three produce none; each output must be
        // exactly 0.0, and a NaN would fail.
        assertEquals(9, out.size());
        for (double v : out) {
            assertEquals(0.0, v, 0.0);
        }
    }
}
