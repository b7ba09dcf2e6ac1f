package com.solnofen.facion.gui.charting;

import com.solnofen.facion.gui.history.Statistics;

/**
 * Callbacks the fragment registers with the chart through setListener, for moving between periods
 * and for noting that the scroll tip was shown.
 */
public interface ChartNavigationListener {
    void onNextPeriod(Statistics result);
    void onPreviousPeriod(Statistics result);
    void onScrollInstructionShown();
}
