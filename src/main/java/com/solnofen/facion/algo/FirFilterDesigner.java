package com.solnofen.facion.algo;

/**
 * Builds a windowed-sinc FIR kernel between the two cutoffs. It is band-pass, or band-reject when
 * highPass is set.
 */
public class FirFilterDesigner {

    private double sampleRate;
    private int taps;
    private double lowCutoff;
    private double highCutoff;
    private WindowType windowType;
    private boolean highPass = false;

    public FirFilterDesigner(int taps, double lowCutoff, double highCutoff, double sampleRate, WindowType windowType, boolean highPass) {

        this.taps = taps;
        this.lowCutoff = lowCutoff;
        this.highCutoff = highCutoff;
        this.windowType = windowType;
        this.highPass = highPass;
        this.sampleRate = sampleRate;
    }

    // calculate the value of the window function at position i
    private double windowValue(int i) {
        double W = 1.0; // Rect
        if (taps != 1) {
            double a = 2.0 * Math.PI * i / (taps - 1);
            // taps / 2 is integer division. For 5 taps, t = i / 2.0, so Bartlett gives 0, 0.5, 1,
            // 0.5, 0.
            double t = i / (double) (taps / 2);
            double b = taps / 2;
            switch (windowType) {
                case RECT:
                    break;
                case HAMMING:
                    W = 0.54 - (0.46 * Math.cos(a));
                    break;
                case HANN:
                    W = 0.5 - (0.5 * Math.cos(a));
                    break;
                case BLACKMAN:
                    W = 0.42 - (0.5 * Math.cos(a)) + (0.08 * Math.cos(2 * a));
                    break;
                case BARTLETT:
                    W = i < b ? t : 2.0 - t;
                    break;
                case WELCH:
                    // For 5 taps b = 2, so Welch is 0 at both ends and 1 at the centre tap.
                    t = (i - b) / b;
                    W = 1.0 - t * t;
                    break;
                default:
                    W = 0;
            }
        }
        return W;
    }

    /**
     * Can be used to change the cutoffs of the filter dynamically.
     *
     * @param lowCutoff  New low cutoff value.
     * @param highCutoff New high cutoff value.
     */
    public void setCutoffs(double lowCutoff, double highCutoff) {
        this.highCutoff = highCutoff;
        this.lowCutoff = lowCutoff;
    }

    /**
     * Calculate the filter kernel coefficients of a FIR filter.
     *
     * @return Filter kernel coefficients.
     */
    public double[] computeCoefficients() {
        int n;
        // Cutoffs in Hz become radians per sample. For example, 2 Hz at a 30 Hz sample rate gives
        // about 0.419.
        double lcen = 2 * Math.PI * lowCutoff / sampleRate;
        double hcen = 2 * Math.PI * highCutoff / sampleRate;
        double[] sinc0 = new double[taps];
        double[] sinc1 = new double[taps];

        //calculate low pass filter coefficients for the low cutoff
        double sum = 0;
        for (n = 0; n < taps; n++) {
            // p is symmetric around the middle tap. The centre uses w, the limit of sin(p*w)/p as
            // p goes to 0.
            int p = n - taps / 2;
            sinc0[n] = ((p == 0) ? lcen : Math.sin(p * lcen) / p) * windowValue(n);
            // The sum is used to scale the kernel to unit sum, which gives unity gain at DC.
            sum += sinc0[n];
        }
        //normalize
        if (sum > 0)
            for (n = 0; n < taps; n++)
                sinc0[n] /= sum;

        //calculate low pass filter coefficients for the high cutoff
        sum = 0;
        for (n = 0; n < taps; n++) {
            int p = n - taps / 2;
            sinc1[n] = ((p == 0) ? hcen : Math.sin(p * hcen) / p) * windowValue(n);
            sum += sinc1[n];
        }
        //normalize
        for (n = 0; n < taps; n++)
            sinc1[n] /= sum;

        //subtract and add a unit impulse - now we have a band reject filter kernel
        for (n = 0; n < taps; n++)
            sinc0[n] -= sinc1[n];
        // taps / 2 is the tap where p == 0, so the impulse lands on the kernel's centre.
        sinc0[taps / 2] += 1;

        //spectral inversion to a band pass kernel unless highPass is set
        if (!highPass) {
            for (n = 0; n < taps; n++)
                sinc0[n] = -(sinc0[n]);
            // Negating and adding the impulse again inverts the spectrum, turning the band reject
            // into a band pass.
            sinc0[taps / 2] += 1;
        }

        //correct for one tap (to avoid NaN error)
        if (taps == 1)
            sinc0[0] = 1.0;

        return sinc0;
    }
}
