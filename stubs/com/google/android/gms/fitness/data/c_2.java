/*
 * Stand-in for the Google Fit data source builder (no network): a(Context) the app package,
 * a(DataType), a(String) the stream name, a(int) the source type, a() builds the DataSource.
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

public class c_2 {

    private String appPackage;
    private DataType dataType;
    private String name;
    private int type;

    public c_2 a(Context context) {
        appPackage = context.getPackageName();
        return this;
    }

    public c_2 a(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    public c_2 a(String name) {
        this.name = name;
        return this;
    }

    public c_2 a(int type) {
        this.type = type;
        return this;
    }

    public DataSource a() {
        return new DataSource(appPackage, dataType, name, type);
    }
}
