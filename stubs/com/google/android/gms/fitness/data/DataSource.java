/*
 * Stand-in for a Google Fit data source (no network): the app package, data type, stream name and
 * source type a c_2 builder was given.
 */
package com.google.android.gms.fitness.data;

public final class DataSource {

    final String appPackage;
    final DataType dataType;
    final String name;
    final int type;

    DataSource(String appPackage, DataType dataType, String name, int type) {
        this.appPackage = appPackage;
        this.dataType = dataType;
        this.name = name;
        this.type = type;
    }

    public DataType getDataType() {
        return dataType;
    }
}
