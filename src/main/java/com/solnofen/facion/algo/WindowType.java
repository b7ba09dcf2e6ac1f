/*
 * Window functions that FirFilterDesigner.windowValue can weight the filter taps with.
 */
package com.solnofen.facion.algo;

public enum WindowType {
    RECT, HAMMING, HANN, BLACKMAN, BARTLETT, WELCH
}
