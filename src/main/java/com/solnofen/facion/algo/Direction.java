/*
 * Direction labels for a sequence of values; TrendTracker starts at NULL, then moves to
 * STATIONARY.
 */
package com.solnofen.facion.algo;

/**
 * directions
 */
enum Direction {
    ASCENT, DESCENT, STATIONARY, NULL
}
