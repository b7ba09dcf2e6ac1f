/*
 * Stand-in for a Google Fit data point (no network): setTimestamp(long, TimeUnit) sets its time,
 * setFloatValues(float[]) its values.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource dataSource;
    private long timestampNanos;
    private float[] values = new float[0];

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        timestampNanos = unit.toNanos(timestamp);
        return this;
    }

    /**
     * Takes any number of values, whereas the library checks the count against the data type's
     * fields.
     */
    public DataPoint setFloatValues(float[] values) {
        this.values = values.clone();
        return this;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(timestampNanos, TimeUnit.NANOSECONDS);
    }

    public float[] getValues() {
        return values.clone();
    }
}
