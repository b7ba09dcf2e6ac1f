package com.solnofen.facion.algo;

import android.util.Pair;

import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Detects peaks in the rise of a signal summed over a sliding window.
 */
public class TrendDetector
extends TrendTracker
{
	/**
	 * Slope trend.
	 */
	private Slope trend;
	
	/**
	 * Sliding window of sample increments.
	 */
	private RingBuffer window; 
	
	/**
	 * Sum that is used to estimate the trend.
	 */
	private double windowSum, previousSum;
	
	private double peakRatio, minRatio;
	
	private long minGap;

	private long lastPeakTime;
	
	private double lastPeakValue, lastAscent;

	private double lastInput;
	
	private boolean initialized;
	
	private Dispatcher listeners;
	
	/**
	 * List of candidates.
	 */
	private List candidates;
	
	/**
	 * The window capacity truncates k * min while minGap rounds it: 11.6 gives a window of 11 and
	 * a gap of 12. minGap is compared with timestamp differences.
	 */
	public TrendDetector(double k, double min, double peakRatio, double minRatio)
	{
		this.trend = Slope.NULL;
		this.minGap = (long) (k * min + 0.5);
		
		this.peakRatio = peakRatio;
		this.minRatio = minRatio;
		
		this.window = new RingBuffer((int)(k * min));
		this.listeners = new Dispatcher();
		
		this.candidates = new ArrayList();
		
		this.lastPeakTime = -1;
		this.lastPeakValue = -1;
		this.lastAscent = -1;
		this.lastInput = 0;
		
		this.initialized = false;
		
		this.windowSum = this.previousSum = 0;
	}

	@Override
	public long getTimestamp()
	{
		return this.lastPeakTime;
	}
	
	/**
	 * Feed the incoming samples to the trend detector and store it in the 
	 * trailing window of samples.
	 * 
	 * @param sample The incoming sample.
	 * @param timestamp The timestamp of the incoming sample.
	 * @param newPeak If the incoming sample is a peak.
	 */
	@Override
	protected void onSample(double sample, long timestamp, boolean newPeak)
	{
		if (!this.initialized) {
			this.lastInput = sample;
			this.initialized = true;
		}
		
		double increment = 0;
		
		Slope estimatedTrend = this.trend;
		
		// Only rises count and falls add 0, so windowSum is the total rise over the window. The
		// first sample adds 0 because lastInput was just set to it.
		if (sample > this.lastInput) {
			increment = sample - this.lastInput;
		}
		
		boolean ascent = false, descent = false;
		
		this.window.add(increment);
		this.windowSum += increment;
		
		if (this.window.size() == this.window.getCapacity()) {
			
			this.windowSum -= (Double) this.window.get(0);
			
			// Compares this sum with the previous call's sum, so the trend follows changes in the
			// total rise.
			estimatedTrend = this.windowSum - this.previousSum > 0 ? Slope.ASCENT : 
				(this.windowSum - this.previousSum < 0 ? Slope.DESCENT : Slope.STATIONARY);
			
			// Detect the ends of ascents and descents.
			
			ascent  = this.trend == Slope.ASCENT && ( estimatedTrend == Slope.DESCENT || 
					estimatedTrend == Slope.STATIONARY);
			descent = this.trend == Slope.DESCENT && ( estimatedTrend == Slope.STATIONARY || 
					estimatedTrend == Slope.ASCENT);
			
			// Once a descent ends, the largest candidate becomes the new peak.
			
			if (descent && this.candidates.size() >= 1 && (this.lastPeakValue < 0 || 
					this.previousSum <= (Double) ((Pair) this.candidates.get(this.candidates.size() - 1)).second * 
							this.peakRatio)) {

				// Reached when a descent ends. The first peak needs no ratio test; later peaks
				// need the previous sum at or below peakRatio times the newest candidate's sum.
				Pair winner = new Pair(Long.MIN_VALUE, Double.MIN_VALUE);
				
				// Replacement needs a strictly larger sum, so ties keep the earlier candidate.
				for (int i = 0, n = this.candidates.size(); i < n; i++) {
					winner = (Double) winner.second < (Double) ((Pair) this.candidates.get(i)).second ? 
						(Pair) this.candidates.get(i) : winner;
				}

				// The new peak has been detected.
				
				this.lastPeakTime  = (Long) winner.first;
				this.lastPeakValue = (Double) winner.second;
				
				this.candidates.clear();
			}
			
			// Once an ascent ends, its sum becomes a candidate if it is far enough from the
			// last peak and large enough compared to the last ascent.
			
			if (ascent) {
				
				// lastAscent starts at -1, so unless minRatio is negative the first ascent only
				// records its sum. A zero lastAscent gives an infinite or NaN ratio.
				if (timestamp - this.lastPeakTime >= this.minGap && this.previousSum / this.lastAscent > this.minRatio) {
					this.candidates.add(new Pair(timestamp, this.previousSum));
				}
				
				this.lastAscent = this.previousSum;
			}
			
			// The first estimate only initializes the trend.
			
			this.trend = this.trend == Slope.NULL ? Slope.STATIONARY : estimatedTrend;
			
			// Remember the window sum for the next comparison.
			
			this.previousSum = this.windowSum;
		}
		
		this.lastInput = sample;

		// Dispatch measurement event.
		
		Pair chartSample = new Pair((double) timestamp, this.windowSum);
		// Sent on every sample, full window or not, with the timestamp as x and windowSum as y.
		this.listeners.dispatch(MeasurementEvent.create(chartSample, MeasurementType.CHART));
	}

	@Override
	public double getRate()
	{
		return this.lastPeakValue;
	}
}
