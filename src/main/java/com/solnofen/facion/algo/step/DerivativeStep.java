/*
 * Keeps a window of 2*halfWidth+1 color samples. Once the window is full, it outputs half the red
 * difference between the sample given to process and the window entry at index 0. The output is
 * tagged with the time of the entry at index halfWidth, and its green and blue are always zero.
 */
package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.RingBuffer;

/**
 * Processing step that computes the first derivative.
 *
 */
public class DerivativeStep extends AbstractStage<ColorSample, ColorSample>
{
    private int width;
    private int halfWidth;
    private RingBuffer<ColorSample> window;

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        feed((ColorSample)out);
    }

    @Override
    protected Object process(Object in) {
        return derivative((ColorSample)in);
    }

    /**
     * Constructor.
     */
    public DerivativeStep(int halfWidth)
    {
        this.halfWidth = halfWidth;
        this.width = 2 * halfWidth + 1;
        this.window = new RingBuffer<ColorSample>(width);
    }

    protected void feed(ColorSample sample)
    {
        window.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        return window.size() == width;
    }

    protected ColorSample derivative(ColorSample sample)
    {
        ColorSample result;
        double data;

        data = (sample.red - window.get(0).red) / 2.0;
        // With halfWidth 2 the window holds 5 samples and the time comes from index 2.
        result = ColorSample.of(data, 0.0, 0.0, window.get(halfWidth).time);

        return result;
    }

}
