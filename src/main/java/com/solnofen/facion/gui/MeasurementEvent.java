/*
 * Holds an untyped measurement value tagged with its kind; receivers check the type and then cast
 * the value, for example to Double for RATE_ONETIME.
 */
package com.solnofen.facion.gui;

/**
 * Pairs a measurement value with its {@link MeasurementType}.
 */
public class MeasurementEvent
{
    public Object value;
    public MeasurementType type;

    private MeasurementEvent(Object value, MeasurementType type) {
        this.value = value;
        this.type = type;
    }

    public static MeasurementEvent create(Object value, MeasurementType type) {
        return new MeasurementEvent(value, type);
    }
}
