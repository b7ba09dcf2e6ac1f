package com.solnofen.facion.gui;

/**
 * Enumeration of the different kind of vital signs to measure
 */
public enum  MeasureType
{
    /**
     * Also used in EnumSet selections of which vitals a frame task records.
     */
    HeartRate,
    BreathRate
}
