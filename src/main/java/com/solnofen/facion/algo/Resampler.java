package com.solnofen.facion.algo;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import java.util.ArrayList;
import java.util.List;

/**
 * This class resamples a data stream using a resampling rate.
 * 
 */
public class Resampler
{
	/**
	 * Number of measurements.
	 */
	private int windowSize;
	
	/**
	 * Buffered samples.
	 */
	private RingBuffer samples, timestamps;
	
	/**
	 * Resampling period.
	 */
	private final double periodMs;
	
	/**
	 * Time of the last resampled point.
	 */
	private double lastTime;
	
	/**
	 * Resampler class constructor.
	 * 
	 * @param rate Sampling rate of the samples.
	 * @param n Number of measurements.
	 */
	public Resampler(double rate, int n)
	{
		this.samples = new RingBuffer(n << 1);
		this.timestamps = new RingBuffer(n << 1);
		
		// rate is in samples per second and timestamps are in milliseconds: rate 30 gives a 33.33
		// ms period.
		this.periodMs = 1000.0 / rate;
		this.windowSize = n;
		
		this.lastTime = -1;
	}

	/**
	 * Reset this resampler.
	 */
	public void reset()
	{
		this.samples.clear();
		this.timestamps.clear();
		
		this.lastTime = -1;
	}

	/**
	 * Resample a column or list of columns of values.
	 * 
	 * @param xs Value columns to be resampled.
	 * @param ts Timestamp of the values.
	 * 
	 * @return Resampled values.
	 */
	public Double[][] resample(Double[] xs, long ts)
	{
		// Only this local copy advances inside the loop. Every value column therefore starts from
		// the same this.lastTime and shares one time grid, and the copy is written back at the
		// end.
		double lastTime = this.lastTime;
		Double[][] values = null;

		this.samples.add(xs);
		this.timestamps.add(ts);
		
		// Returns null until the buffers hold 2n entries.
		if (this.samples.size() == this.windowSize << 1) {
			
			double t[] = new double[this.windowSize << 1];

			for (int i = 0, n = this.windowSize << 1; i < n; i++) {
				t[i] = (Long) this.timestamps.get(i);
			}
			
			for (int i = 0, n = xs.length; i < n; i++) {
				
				double[] u = new double[this.windowSize << 1];
				
				for (int j = 0, m = this.windowSize << 1; j < m; j++) {
					u[j] = ((Double[]) this.samples.get(j))[i];
				}
	
				PolynomialSplineFunction spline = new SplineInterpolator().interpolate(t, u);

				// The first output starts at the timestamp at index n - 1. Later calls continue
				// one period after the last emitted point, keeping the grid uniform across calls.
				double start = this.lastTime < 0 ? 
					(Long) this.timestamps.get(this.windowSize - 1) :
					this.lastTime + this.periodMs;
				double end = (Long) this.timestamps.get(this.windowSize);
				
				List<Double> resampled = new ArrayList<Double>();
					
				while (start < end) {
					resampled.add(spline.value(start));
					lastTime = start;
					start = start + this.periodMs;
				}
				
				if (values == null) {
					values = new Double[resampled.size()][xs.length];
				}
				
				for (int j = 0, m = resampled.size(); j < m; j++) {
					values[j][i] = resampled.get(j);
				}
			}
		}

		this.lastTime = lastTime;
		
		return values;
	}
}
