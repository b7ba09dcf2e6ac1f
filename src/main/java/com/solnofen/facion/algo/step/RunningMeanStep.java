/*
 * Keeps the latest windowSize values in a ring buffer and, once it is full, outputs their plain
 * mean. Each result is also dispatched as a (sampleIndex, mean) CHART event, with sampleIndex
 * counting outputs from 0. The value passed to process is not used directly; only the buffered
 * values count.
 */
package com.solnofen.facion.algo.step;

import android.util.Pair;

import com.solnofen.facion.algo.RingBuffer;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

/**
 * Running mean processing step of a certain window length.
 *
 */
public class RunningMeanStep extends AbstractStage<Double, Double>
{
    private int windowSize;
    private RingBuffer<Double> window;
    private double sampleIndex;

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        addValue((Double)out);
    }

    @Override
    protected Object process(Object in) {
        return mean((Double)in); 
    }

    /**
     * Constructor.
     */
    public RunningMeanStep(int windowSize)
    {
        this.windowSize = windowSize;
        this.window = new RingBuffer<Double>(windowSize);
        sampleIndex=0;
    }

    protected void addValue(Double sample)
    {
        window.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        return window.size() == windowSize;
    }
    
    protected Double mean(Double sample)
    {
        int windowLength = window.size();
        double sum = 0.0;
        for (int i = 0; i < windowLength; i++) {
            sum += window.get(i);
        }
        // Divides by windowSize rather than by the number of values read; the two match whenever
        // isReady is true. For example, 1, 2 and 6 with windowSize 3 give 3.0.
        double result = sum/windowSize;
        dispatch(MeasurementEvent.create(new Pair(sampleIndex, result),MeasurementType.CHART));
        
        sampleIndex++;
        return result;
    }



}
