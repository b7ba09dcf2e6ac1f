package math.interpolation;

import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Stand-in for the spline library Resampler uses under this name: a natural cubic spline through
 * the points (x[i], y[i]). It hands on to commons-math3's SplineInterpolator.
 */
public class SplineInterpolator {
    private final PolynomialSplineFunction spline;

    public SplineInterpolator(double[] x, double[] y) {
        spline = new org.apache.commons.math3.analysis.interpolation.SplineInterpolator().interpolate(x, y);
    }

    public double interpolate(double t) {
        return spline.value(t);
    }
}
