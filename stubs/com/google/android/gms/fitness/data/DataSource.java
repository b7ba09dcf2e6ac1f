/*
 * Stand-in for a Google Fit data source (no network): the app package, data type, stream name and
 * source type a DataSource.Builder was given.
 */
package com.google.android.gms.fitness.data;

import android.content.Context;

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

    /*
     * Stand-in for the Google Fit data source builder (no network): setAppPackageName(Context) the
     * app package, setDataType(DataType), setStreamName(String) the stream name, setType(int) the
     * source type, build() builds the DataSource.
     */
    public static class Builder {

        private String appPackage;
        private DataType dataType;
        private String name;
        private int type;

        public Builder setAppPackageName(Context context) {
            appPackage = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setStreamName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Builds even with no data type or source type set, whereas the library's build() throws
         * IllegalStateException.
         */
        public DataSource build() {
            return new DataSource(appPackage, dataType, name, type);
        }
    }
}
