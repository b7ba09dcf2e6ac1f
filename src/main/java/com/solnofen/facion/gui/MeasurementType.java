package com.solnofen.facion.gui;

/**
 * Type of measurement carried by a {@link MeasurementEvent}.
 */

public enum MeasurementType {
    /**
     * The observers shown act only on RATE_ONETIME and ignore the rest.
     */
    CONFIDENCE, RATE, RATE_ONETIME, CHART, HB_HIDE_ONETIME,
    CONFIDENCE_CUMMULATIVE
};
