package com.solnofen.facion.algo;

public abstract class TrendTracker implements Tracker {
    private Direction direction = Direction.NULL;
    private double lastValue = 0.0;
    private long sampleCount = 0;

    /**
     * Records a new value and reports the previously recorded one through
     * {@link #onSample}.
     *
     * @param y The new value.
     */
    @Override
    public void setRate(double y) {
        boolean peak = false;
        double difference = y - lastValue;
        Direction newdirection = direction;
        if (difference > 0.0)
            newdirection = Direction.ASCENT;
        else if (difference < 0.0)
            newdirection = Direction.DESCENT;

        // A peak is flagged only on a change from ascent to descent. An equal value keeps the old
        // direction, so a flat top still counts.
        if (direction == Direction.ASCENT && newdirection == Direction.DESCENT)
            peak = true;

        // The previous value is reported because whether it was a peak is known only once the next
        // value arrives. The first call reports the initial 0.0 at index 0.
        onSample(lastValue, sampleCount, peak);
        // The first sample moves NULL to STATIONARY, so the jump from the initial 0.0 never counts
        // as a direction.
        direction = direction == Direction.NULL ? Direction.STATIONARY : newdirection;
        lastValue = y;
        sampleCount++;
    }

    /**
     * Called for every new value with the previously recorded one.
     *
     * @param y The previous value.
     * @param x The index of the previous value.
     * @param p True if the direction changed from ascending to descending, i.e. the previous value was a peak.
     */
    protected abstract void onSample(double y, long x, boolean p);
}
