package com.solnofen.facion.algo;

/**
 * This class defines a tracking process, which creates and maintains a trend based on a 
 * sequence of samples that match certain criteria.
 * 
 */
public interface Tracker
{
	/**
	 * PeakTracker and TrendDetector return -1 from getRate and getTimestamp before their first
	 * peak.
	 */
	void setRate(double rate);
	
	/**
	 * Return the tracked rate of change.
	 * 
	 * @return Tracked rate.
	 */
	double getRate();
	
	/**
	 * Return a timestamp from the tracking process.
	 * 
	 * @return Timestamp.
	 */
	long getTimestamp();
}
