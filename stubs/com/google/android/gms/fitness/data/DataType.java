/*
 * Stand-in for a Google Fit data type (no network): TYPE_HEART_RATE_BPM is heart rate in beats per minute.
 */
package com.google.android.gms.fitness.data;

public final class DataType {

    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");

    private final String name;

    /**
     * Carries no fields, unlike Google Fit's DataType, which lists its type's fields.
     */
    DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "DataType{" + name + "}";
    }
}
