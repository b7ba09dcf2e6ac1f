/*
 * Click handler for the heart rate indicator, built with the MainView it belongs to and holding it
 * in a final field.
 */
package com.solnofen.facion.gui;

import android.view.View;

/**
 * Setting this listener makes a view clickable, but clicks trigger nothing.
 */
class HeartRateIndicatorClickListener implements View.OnClickListener {
    final MainView mainView;

    HeartRateIndicatorClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(final View v) {
    }
}
