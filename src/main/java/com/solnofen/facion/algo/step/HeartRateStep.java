package com.solnofen.facion.algo.step;

import com.solnofen.facion.gui.MeasurementEvent;
import com.solnofen.facion.gui.MeasurementType;

import java.util.LinkedList;
import java.util.List;

/**
 * Processing step that implements the heart-rate analysis. Injected data is sample timestamps of
 * the waveform filtered heart-rate signal peaks. For heart rate analysis, only the last
 * 's' seconds of data is retained.
 *
 */
public class HeartRateStep extends AbstractStage<Long, Long>
{

    /**
     * Compared against the difference of two consecutive rates divided by the larger one.
     */
    private double tolerance;
    private double sampleInterval;
    private List<Long> timestamps;
    private long windowMs;
    private boolean rateReported;

    @Override
    protected Double getValue()
    {
        double result;
        int firstValid = -1;
        
        // Tolerance test: the last pair of consecutive intervals whose rates differ by more
        // than the tolerance, or fall below 30 per minute, resets the valid window
        int iterations=timestamps.size()-2;
        for (int i = 0; i < iterations; i++) {
            // Each interval is turned into a rate: sampleInterval over the timestamp difference,
            // times 60. With sampleInterval 1000 and a 750 difference the rate is 80.
            double interval1 = sampleInterval/(timestamps.get(i + 1) - timestamps.get(i)) * 60.0;
            double interval2 = sampleInterval/(timestamps.get(i + 2) - timestamps.get(i + 1)) * 60.0;
            
            // firstValid becomes the index of the failing triple. The valid span then starts at
            // timestamps[firstValid+1], or at index 0 when nothing failed (firstValid -1).
            if (((Math.abs(interval2 - interval1) / Math.max(interval1, interval2)) > tolerance) || ((interval1 < 30.0) || (interval2 < 30.0))) {
                // a tolerance test reset the valid window
                firstValid = i;
            }
        }
        
     
        // Share of the window covered by the valid span. With windowMs 10000 and a 6000 span it is
        // 0.6. A single timestamp gives 0, so -1 is returned.
        double confidence = (double)(timestamps.get((timestamps.size() - 1)) - timestamps.get(1 + firstValid)) / windowMs;
        dispatch(MeasurementEvent.create(Double.valueOf(confidence), MeasurementType.CONFIDENCE_CUMMULATIVE));
        
        // If previously interrupted, require 1/2 window size valid
        if (confidence < 0.5) 
        {
            result = -1.0;
        }
        else {
            // Compute rate from actual valid elapsed time
            long spanNumerator = timestamps.size() - firstValid - 2;

            double elapsedTime = timestamps.get(timestamps.size() - 1) - timestamps.get(1 + firstValid);

            // For example, 9 intervals, sampleInterval 1000 and 6750 elapsed give 80.
            double rate = (60.0 * (spanNumerator * sampleInterval)) / elapsedTime;
            
            // Report the rate once, the first time the whole window is valid
            if (confidence >= 1.0 && !rateReported) {
                dispatch(MeasurementEvent.create(Double.valueOf(rate), MeasurementType.RATE_ONETIME));
                rateReported = true;
            }
            
            result = rate;
        }
        
        // Retain only the most recent 'windowS' worth of timestamps
        long totalTime = timestamps.get(timestamps.size() - 1) - timestamps.get(0);
        
        // Trimming drops the oldest timestamps until the span fits the window. With windowMs not
        // negative it stops at one timestamp at the latest, since that span is 0.
        while ((totalTime) > windowMs) {
            timestamps.remove(0);
            totalTime = timestamps.get(timestamps.size() - 1) - timestamps.get(0);
        }
        
        return result;
    }

    @Override
    protected void push(Object out) {
        addTimestamp((Long)out);
    }

    @Override
    protected Object process(Object in) {
        return transform((Long) in);
    }

    /**
     * Produces no output; the rate is read through getValue.
     *
     * @param input Ignored.
     * @return Always null.
     */
    protected Long transform(Long input)
    {
        return null;
    }

    /**
     * Constructor.
     *
     *
     * @param sampleInterval Scale factor for the timestamp intervals.
     * @param windowS Window width of the data (in seconds) that is required for the heart rate
     * analysis.
     * @param tol Allowed relative difference between consecutive rates.
     */
    public HeartRateStep(double sampleInterval,int windowS, double tol)
    {
        this.sampleInterval = sampleInterval;
        // Truncated to long. For example, windowS 10 and sampleInterval 1000.0 give 10000.
        this.windowMs = (long)(windowS * sampleInterval);
        timestamps = new LinkedList<Long>();
        this.tolerance = tol;
        this.rateReported = false;
    }

    protected void addTimestamp(Long sample)
    {
        timestamps.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        return timestamps.size()>=1; 
    }

}
