package com.solnofen.facion.algo.step;

import android.util.Pair;

import com.solnofen.facion.algo.RingBuffer;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

/**
 * Processing step that implements a generic infinite impulse response (IIR) linear filter. The
 * filter coefficients are computed on the outside.
 *
 */
public class IirFilterStep extends AbstractStage<Double, Double>
{
    private double[] feedforward;
    private double[] feedback;
    private RingBuffer<Double> inputHistory;
    private RingBuffer<Double> outputHistory;
    private double count;

    /**
     * Constructor.
     *
     * @param b Feedforward coefficients.
     * @param a Feedback coefficients; a[0] scales the input.
     */
    public IirFilterStep(double[] b, double[] a)
    {
        // Copied, so later changes to the caller's arrays do not affect the filter.
        feedforward = b.clone();
        feedback = a.clone();
        inputHistory = new RingBuffer<Double>(b.length);
        // Holds past outputs, one for each feedback coefficient after a[0].
        outputHistory = new RingBuffer<Double>(a.length - 1);
        count=0;
    }

    protected void addSample(Double sample)
    {
        // Only inputs are divided by a[0]. The feedback terms are not. An a[0] of zero yields
        // infinite or NaN outputs.
        inputHistory.add(sample / feedback[0]);
    }

    @Override
    protected boolean isReady()
    {
        // Output starts once b.length inputs are buffered. outputHistory may be shorter until it
        // fills.
        return inputHistory.size() == feedforward.length;
    }

    @Override
    protected Double getValue()
    {
        return null;
    }

    protected Double filter(Double sample)
    {
        
        double out = 0.0;
        for (int i = 0, n = inputHistory.size(); i < n; i++) {
            // feedforward[i] pairs with the input i steps back, and feedback[i+1] with the output
            // i+1 steps back (index 0 is the oldest entry).
            out += feedforward[i] * inputHistory.get(n - 1 - i);
        }
        for (int i = 0, n = outputHistory.size(); i < n; i++) {
            out -= feedback[i + 1] * outputHistory.get(n - 1 - i);
        }
        // Stored before the chart event so the next call feeds it back.
        outputHistory.add(out);
        dispatch(MeasurementEvent.create(new Pair(count, out),MeasurementType.CHART));
        count++;
        return out;
    }

    @Override
    protected void push(Object out) {
        addSample((Double)out);
    }

    @Override
    protected Object process(Object in) {
        return filter((Double)in);
    }

    
}
