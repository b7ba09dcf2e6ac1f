/*
 * Converts a batch of color samples into three whitened components. Red, green and blue become the
 * rows of a 3 by n matrix for EigenWhitener, and output sample i takes column i of the result plus
 * the time of input sample i. Pushed input is not stored, and isReady always reports true, so
 * process works only on the array it is given.
 */
package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.EigenWhitener;

/**
 * Processing step that decomposes the injected color data.
 *
 */
public class DecomposeStep extends AbstractStage<ColorSample[], ColorSample[]>
{

    
    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        addSamples((ColorSample[]) out);
    }

    protected void addSamples(ColorSample[] samples)
    {
        
    }

    @Override
    protected boolean isReady()
    {
        return true; // Nothing to wait for
    }

    protected ColorSample[] decompose(ColorSample[] samples)
    {
        double[][] sourceData = new double[3][samples.length];

        for (int i=0; i < samples.length; i++) {
            sourceData[0][i] = samples[i].red;
            sourceData[1][i] = samples[i].green;
            sourceData[2][i] = samples[i].blue;
        }

        double[][] componentData = new EigenWhitener(sourceData).getWhitening();

        ColorSample[] components = new ColorSample[samples.length];

        for (int i=0; i < (components.length); i++) {
            // Needs at least three result rows, each as long as the input.
            components[i] = ColorSample.of(componentData[0][i], componentData[1][i], componentData[2][i], samples[i].time);
        }

        return components;
    }

    @Override
    protected Object process(Object in) {
        return decompose((ColorSample[])in);
    }
}
