package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.ColorSample;
import com.solnofen.facion.algo.ListUtil;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Implements a frequency analysis over 3 RGB channels and output best channel's estimate of the peak 
 * frequency.
 *
 */
public class SpectrumStep extends AbstractStage<ColorSample[], ColorSample>
{
    private double sampleRate;
    private double minRate;
    private double maxRate;
    private double peakRatio;
    private int smoothWindow;
    /**
     * Null until the first analyze. After that it holds the peak frequency, or -1 when the ratio
     * test rejects it.
     */
    private Double result;

    /**
     * Constructor.
     *
     * @param sampleRate The sampling rate of the input data.
     * @param minRate Lowest interesting rate.
     * @param maxRate Highest interesting rate.
     */
    public SpectrumStep(double sampleRate, double minRate, double maxRate, 
            double peakRatio, int smoothWindow)
    {
        this.sampleRate = sampleRate;
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.peakRatio = peakRatio;
        this.smoothWindow = smoothWindow;
        this.result = null;
    }

    /**
     * Nothing is buffered. Each array is analyzed whole, which is why isReady is always true.
     */
    protected void addSamples(ColorSample[] samples)
    {
        
    }

    @Override
    protected boolean isReady()
    {
        return true;
    }

    /**
     * Finds the peak in frequency domain and stores its frequency, read through getValue.
     *
     * @param in Input samples to be analyzed for frequency peak.
     * @return Always null.
     */
    protected ColorSample analyze(ColorSample[] in)
    {
        double[] red;
        double[] green;
        double[] blue;

        red   = new double[in.length];
        green = new double[in.length];
        blue  = new double[in.length];

        for (int i=0; i < in.length; i++) {
            red[i]   = in[i].red;
            green[i] = in[i].green;
            blue[i]  = in[i].blue;
        }

        double peakAmplitude = 0.0;
        double peakBin = 0.0;
        int peakChannel = 0;

        // Zero-padded to a power of two. binWidth is the bin spacing: 200 samples pad to 256,
        // and with sampleRate 30 the spacing is about 0.117.
        int numSamples = ListUtil.nextPowerOfTwo(in.length);
        double[][] data = new double[3][numSamples];
        double binWidth = sampleRate / numSamples;
        // minRate, maxRate and sampleRate share units. The lower bin is truncated, and the upper
        // bin is truncated plus one.
        int minBin = (int)(minRate / binWidth);

        int maxBin = (int)(maxRate / binWidth) + 1;

        // One magnitude row per channel, used by the peak-ratio test.
        double[][] magnitudes = new double[3][((maxBin - minBin) + 1)];

        DoubleFFT_1D fft = new DoubleFFT_1D(numSamples);

        for (int channel=0; channel < data.length; channel++) {
            double[] values = data[channel];
            switch(channel) {
                case 0:
                    System.arraycopy(red, 0, values, 0, red.length);
                    break;
                case 1:
                    System.arraycopy(green, 0, values, 0, green.length);
                    break;
                case 2:
                    System.arraycopy(blue, 0, values, 0, blue.length);
                    break;
            }

            // After this call, the loop below reads values as interleaved pairs and takes the
            // magnitude of each pair.
            fft.realForward(values);

            /* confine search to rates < maxRate */
            int magnitudeIndex = 0;
            // Bin 0 is skipped. The search stops after bin maxBin or before half the padded length,
            // whichever comes first.
            for (int i = Math.max(minBin, 1), j = Math.min(maxBin + 1,values.length >> 1); i < j; i++) {
                double magnitude = Math.sqrt(values[2 * i] * values[2 * i] + values[2 * i + 1] * values[2 * i + 1]);
                magnitudes[channel][magnitudeIndex++] = magnitude;
                // Strict comparison, so ties keep the earlier bin and channel. All-zero spectra
                // leave the result at 0.
                if (peakAmplitude < magnitude) {
                    peakAmplitude = magnitude;
                    peakBin = i;
                    peakChannel = channel;
                }
            }
            
        }
        result = peakBin * binWidth;

             
        // The ratio test runs only when peakRatio and smoothWindow are both positive.
        if(peakRatio>0&&smoothWindow>0){
            // smoothWindow/60 converted to bins and rounded. For example, 6 with a spacing of
            // 0.117 gives 1.
            int smoothWindowIndex = (int)((smoothWindow/60.0)/(sampleRate/numSamples)+0.5);
            int startPeak = Math.max(0, (((int)peakBin - smoothWindowIndex) - minBin));
            int endPeak = Math.min(magnitudes[peakChannel].length, (((int)peakBin + smoothWindowIndex) - minBin));
            int testLength = magnitudes[peakChannel].length;
            double peakSum = 0.0;
            double totalSum = 0.0;
            
            for (int i=0; i<testLength; i++) {
                totalSum+=magnitudes[peakChannel][i];
                if((i >= startPeak) && (i < endPeak)) {
                    peakSum+=magnitudes[peakChannel][i];
                }
            }

            // The peak band is compared with the rest of the band. If it falls below peakRatio,
            // the estimate is rejected as -1.
            if (peakSum / (totalSum - peakSum) < peakRatio) {
                result = -1.0;
            }
        }
        return null;
    }

    @Override
    protected Double getValue()
    {
        return result;
    }

    @Override
    protected void push(Object out) {
        addSamples((ColorSample[])out);
    }

    @Override
    protected Object process(Object in) {
        return analyze((ColorSample[]) in);
    }

}
