package com.solnofen.facion.algo;

/**
 * This class tracks a signal for peaks. A peak is accepted only when at least
 * the window length of samples has passed since the last accepted peak.
 * 
 */
public class PeakTracker
extends TrendTracker
{
	/**
	 * Timestamp of the last accepted peak.
	 */
	private long peakTime;
	
	private double peakValue;
	
	private long windowLength, samplesSincePeak;
	
	private double sampleRate;
	
	public PeakTracker(double rate, double window)
	{
		super();

		// Number of samples between peaks.
		
		this.windowLength = (long) (rate * window + 0.5);
		// Counts samples since the last accepted peak; starting at 0 means no peak is accepted
		// within the first windowLength samples.
		this.samplesSincePeak = 0;
		
		this.sampleRate = rate;
		
		// Initialize values.
		
		this.peakTime = -1;
		this.peakValue = -1;
	}

	/**
	 * Return a timestamp from the tracking process.
	 * 
	 * @return Timestamp.
	 */
	@Override
	public long getTimestamp()
	{
		return this.peakTime;
	}

	/**
	 * <p>
	 * Accept a peak if at least the window length of samples has passed since the
	 * last accepted peak.
	 */
	@Override
	protected void onSample(double sample, long timestamp, boolean peak)
	{
		// The accepting sample leaves the counter at 1, so the next accepted peak is at least
		// windowLength samples later.
		if (peak && samplesSincePeak >= this.windowLength) {
			samplesSincePeak = 0;
			peakTime = timestamp;
			peakValue = sample;
		}

		samplesSincePeak++;
	}
	
	/**
	 * Return the peaked rate.
	 *  
	 * @return Peaked rate.
	 */
	@Override
	public double getRate()
	{
		return this.peakValue;
	}
	
	/**
	 * Set the window length of the tracker.
	 * 
	 * @param window Window length.
	 */
	public void setWindowLength(double window)
	{
		// Rounds to the nearest sample: rate 25, window 0.3 gives 8. The new length applies from
		// the next sample and the counter is kept.
		this.windowLength = (long) (this.sampleRate * window + 0.5);
	}
}
