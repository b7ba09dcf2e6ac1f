/*
 * Stand-in for a Google Fit data set (no network): the points of one data source. create(source) makes
 * one, createDataPoint() a new point for it, add(point) adds one.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<DataPoint>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    public void add(DataPoint point) {
        points.add(point);
    }

    public List<DataPoint> getDataPoints() {
        // Returns the live list, whereas the library's is unmodifiable.
        return points;
    }
}
