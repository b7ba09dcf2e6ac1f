package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.RingBuffer;

/**
 * Processing step that estimates a rate from the most recent injected peak timestamps.
 *
 */
public class RateStep extends AbstractStage<Long, Long>
{
    

    private double sampleInterval;
    private RingBuffer<Long> timestamps;

    @Override
    protected Double getValue()
    {
        int last=timestamps.size()-1;
            // 60 * intervals * sampleInterval / span. Five timestamps spanning 4000 with
            // sampleInterval 1000 give 60.
            return (60.0 * (last * sampleInterval)) / (timestamps.get(last) - timestamps.get(0));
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
     * @param intervalCount Number of intervals kept for the rate estimate.
     */
    public RateStep(double sampleInterval, int intervalCount)
    {
        this.sampleInterval = sampleInterval;
        // intervalCount+1 timestamps bound intervalCount intervals.
        timestamps = new RingBuffer<Long>(intervalCount + 1);
        
    }

    protected void addTimestamp(Long sample)
    {
        timestamps.add(sample);
    }

    @Override
    protected boolean isReady()
    {
        // Needs at least three timestamps, that is two intervals.
        return timestamps.size()>2;
    }
    
    
}
