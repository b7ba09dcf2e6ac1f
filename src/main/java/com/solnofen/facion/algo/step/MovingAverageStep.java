package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;

/**
 * Implements a sliding window moving average.
 *
 */
public class MovingAverageStep extends AbstractStage<ColorSample[], ColorSample[]>
{

    private int windowSize;
    private int sampleLength;

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    protected void push(Object out) {
        recordLength((ColorSample[]) out);
    }

    @Override
    protected Object process(Object in) {
        return movingAverage((ColorSample[]) in);
    }

    /**
     * Constructor.
     *
     * @param windowSize Number of elements to average over
     */
    public MovingAverageStep(int windowSize)
    {
        this.windowSize = windowSize;
        this.sampleLength = -1;
    }

    /**
     * Stores the sample length.
     *
     * @param samples Injected samples; their length must match earlier injections.
     */
    protected void recordLength(ColorSample[] samples)
    {
        // The first injection fixes the length. Any later array of another length throws.
        if (sampleLength < 0) {
            sampleLength = samples.length;
        }
        else if (sampleLength != samples.length) {
            throw new IllegalArgumentException("Length of data has to be the same as previous injected data length!");
        }
    }

    @Override
    protected boolean isReady()
    {
        // False before the first injection, since sampleLength starts at -1.
        return sampleLength >= windowSize;
    }

    /**
     * Does the moving average.
     *
     * @param samples Input samples to where moving average is taken.
     * @return Output samples after the moving average.
     */
    protected ColorSample[] movingAverage(ColorSample[] samples)
    {
        double sumRed, sumGreen, sumBlue;
        // Only full windows are produced: 10 samples with window 3 give 8 averages.
        ColorSample[] averages = new ColorSample[samples.length - this.windowSize + 1];
        int j;

        for (int i = 0, n = samples.length - windowSize + 1; i < n; i++) {
            sumRed = sumGreen = sumBlue = 0.0;
            // Each window is summed afresh, so the cost is samples times windowSize.
            for (j = 0; j < windowSize; j++) {
                ColorSample element = samples[i + j];
                sumRed += element.red;
                sumGreen += element.green;
                sumBlue += element.blue;
            }
            // Stamped with the time of the first sample in its window.
            averages[i] = ColorSample.of(sumRed / windowSize, sumGreen / windowSize, sumBlue / windowSize, samples[i].time);
        }
        return averages;
    }
}
