/*
 * Builds a four-step chain for the red channel: an IIR filter step, a five-sample running mean, a
 * counter step driven by a TrendDetector, and a heart-rate step, each set as the previous one's
 * downstream. addSample feeds a sample's red value into the filter, and whatever the chain returns
 * is sent as a RATE event through a separate collector dispatcher. The observer methods attach
 * listeners at different points: the running mean for charting, the heart-rate step for pulses and
 * confidence, and the collector for rates.
 */
package com.solnofen.facion.algo;

import com.solnofen.facion.algo.step.CounterStep;
import com.solnofen.facion.algo.step.HeartRateStep;
import com.solnofen.facion.algo.step.IirFilterStep;
import com.solnofen.facion.algo.step.RunningMeanStep;
import com.solnofen.facion.algo.step.ValueFunction;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

public class PulseProcessor {
    private ValueFunction iirStage;
    private Dispatcher peakStage;
    private Dispatcher smoothStage;
    private Dispatcher outputStage;
    private TrendDetector sampler;
    private int sampleRate;
    private Dispatcher collector;

    public PulseProcessor(int sampleRate) {
        this.sampleRate = sampleRate;
        initStages();
        this.collector = new Dispatcher();
    }

    public void reset() {
    }

    /**
     * The stages are built once, from the constructor; the fields keep the head of the chain for
     * input and the later steps as dispatchers for listeners.
     */
    private void initStages() {
        sampler = new TrendDetector(sampleRate, 0.128, 0.1, 0.4);
        double[] feedforward = {1.0, -2.0, 1.0};
        double[] feedback = {1.148988435, -1.7237761728, 0.7575469445};
        IirFilterStep iirFilter = new IirFilterStep(feedforward, feedback);
        RunningMeanStep runningMean = new RunningMeanStep(5);
        CounterStep counter = new CounterStep(sampler, true);
        HeartRateStep heartRate = new HeartRateStep(sampleRate, 9, 0.3);
        iirFilter.setDownstream(runningMean);
        runningMean.setDownstream(counter);
        counter.setDownstream(heartRate);
        iirStage = iirFilter;
        smoothStage = runningMean;
        // peakStage and outputStage are the same object, so both observer methods register on one
        // dispatcher.
        peakStage = heartRate;
        outputStage = heartRate;
    }

    /**
     * A null result from the chain dispatches nothing.
     */
    public void addSample(ColorSample sample) {
        Double rate = iirStage.evaluate(sample.red);
        if (rate != null) {
            collector.dispatch(MeasurementEvent.create(rate, MeasurementType.RATE));
        }
    }

    public void addPulseObserver(Listener l) {
        peakStage.addListener(l);
    }

    public void addChartingObserver(Listener l) {
        smoothStage.addListener(l);
    }

    public void addRateObserver(Listener l) {
        collector.addListener(l);
    }

    public void addConfidenceObserver(Listener l) {
        outputStage.addListener(l);
    }
}
