package com.solnofen.facion.algo.step;

import com.solnofen.facion.algo.Tracker;

/**
 * Processing step that feeds values into a tracker and emits the tracker's timestamp whenever
 * it changes.
 *
 */
public class CounterStep extends AbstractStage<Double, Long>
{
    /**
     * Starts at -1, so the first tracker timestamp other than -1 counts as a change.
     */
    private long lastCount = -1;
    private double lastValue = -1;
    private boolean negate;
    private Tracker source;

    @Override
    protected Double getValue()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void push(Object out) {
        feed((Double)out);
    }

    @Override
    protected Object process(Object in) {
        return currentCount((Double)in);
    }

    /**
     * Constructor.
     *
     * @param tracker Tracker that receives the values.
     */
    public CounterStep(Tracker tracker)
    {
        this(tracker, false);
    }

    public CounterStep(Tracker tracker, boolean negative)
    {
        this.source = tracker;
        this.negate = negative;
    }

    protected void feed(Double value)
    {
        // With negate set, the value's sign is flipped before it reaches the tracker.
        source.setRate(negate ? value.doubleValue() * -1.0 : value.doubleValue());
    }

    /**
     * Returns true if the inner processing step has a different time tag than the last time the
     * isReady method was called.
     *
     * @return Whether the time tag changed.
     */
    @Override
    protected boolean isReady()
    {
        boolean result = false;

        // This check records the timestamp, so a second call without a new timestamp returns
        // false.
        if (lastCount != source.getTimestamp()) {
            result = true;
            lastCount = source.getTimestamp();
            lastValue = source.getRate();
        }

        return result;
    }

    /**
     * Method should be called only after isReady method. This way the value is correctly paired
     * with the time tag of the original data.
     *
     * @return The time tag recorded by the last isReady call.
     */
    protected Long currentCount(Double value)
    {
        // The argument is ignored. Returns the timestamp recorded by the last isReady that saw a
        // change, or -1 if none has.
        return lastCount;
    }

}
