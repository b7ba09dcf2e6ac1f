package b.a.a.a.a;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the FFT library SpectrumStep uses under this name: an in-place real forward FFT of
 * n values. It hands on to JTransforms' DoubleFFT_1D.realForward, whose layout the caller reads:
 * v[2k] is the real and v[2k+1] the imaginary part of bin k.
 */
public class a_2 {
    private final DoubleFFT_1D fft;

    public a_2(int n) {
        fft = new DoubleFFT_1D(n);
    }

    public void a(double[] v) {
        fft.realForward(v);
    }
}
