package com.solnofen.facion.algo.step;

import android.util.Pair;

import com.solnofen.facion.algo.FirFilterDesigner;
import com.solnofen.facion.algo.RingBuffer;
import com.solnofen.facion.algo.WindowType;
import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

/**
 * Processing step that implements a generic finite impulse response (FIR) linear filter. The
 * filter coefficients can be recomputed for any given parameters of the filter.
 *
 */
public class LinearFilterStep extends AbstractStage<Double, Double>
{

    /**
     * Number of taps. The history holds exactly this many samples, and filtering starts only once
     * it is full.
     */
    private int order;
    private RingBuffer<Double> history;
    private FirFilterDesigner filter = null;
    private double[] coefficients = null;
    /**
     * X coordinate of the chart points, advanced once per output.
     */
    private double sampleIndex;

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        addSample((Double)out);
    }

    @Override
    protected Object process(Object in) {
        return filter((Double)in);
    }

    /**
     * Constructor.
     *
     * @param order Order of the filter.
     * @param lowCriticalFrequency The lower critical frequency of the filter.
     * @param highCriticalFrequency The higher critical frequency of the filter.
     * @param samplingRate The sampling rate of the data that this filter will receive.
     * @param windowType The window that is to be applied to the filter.
     */
    public LinearFilterStep(int order, double lowCriticalFrequency,double highCriticalFrequency,
            double samplingRate, WindowType windowType)
    {
        this.order = order;
        this.history = new RingBuffer<Double>(order);
        filter = new FirFilterDesigner(order, lowCriticalFrequency, highCriticalFrequency,
                samplingRate, windowType, false);
        // filter() reads coefficients 0..order-1, so the designer must return at least order
        // values.
        coefficients = filter.computeCoefficients();
        sampleIndex=0;
    }

    /**
     * Method for setting new parameters of the filter. (Recomputes the coefficients.)
     * @param lowCriticalFrequency The lower critical frequency of the filter.
     * @param highCriticalFrequency The higher critical frequency of the filter.
     */
    public void setParameters(double lowCriticalFrequency,double highCriticalFrequency)
    {
        // Only the cutoffs change. Order, window and sampling rate stay as they were, and the
        // buffered history is kept.
        filter.setCutoffs(lowCriticalFrequency, highCriticalFrequency);
        coefficients = filter.computeCoefficients();
    }

    protected void addSample(Double sample)
    {
        history.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        return history.size() == order;
    }
    
    protected Double filter(Double sample)
    {
        Double result = 0.0;
        for (int i = 0; i < order; i++) {
            // Coefficient i pairs with history index order-1-i, so the two run in opposite order.
            result += history.get(order - i - 1) * coefficients[i];
        }
        // Each output is also sent to the listeners as a chart point (index, value).
        dispatch(MeasurementEvent.create(new Pair(sampleIndex, result),MeasurementType.CHART));
        sampleIndex++;
        return result;
    }
    
}
