/*
 * Click handler for the breath rate indicator, built with the MainView it belongs to and holding
 * it in a final field.
 */
package com.solnofen.facion.gui;

import android.view.View;

/**
 * Setting this listener makes a view clickable, but clicks trigger nothing.
 */
class BreathRateIndicatorClickListener implements View.OnClickListener {
    final MainView mainView;

    BreathRateIndicatorClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(final View v) {
    }
}
