/*
 * Shows a final heart or breath rate. It updates the matching indicator, sets the person icon from
 * it, puts the indicator back into the flipper and makes the flipper visible. It then counts down
 * stopLatch so LatchAwaitTask can go on. For heart rate the thresholds are reloaded first; for
 * breath rate the age group comes from the active profile.
 */
package com.solnofen.facion.gui;

import android.view.View;

import java.util.concurrent.CountDownLatch;

/**
 * Shows the final rate in the flipper and counts down the stop latch.
 */
class VitalDisplayUpdateTask implements Runnable {
    final MainView mainView;
    final MeasureType rateType;
    final int value;

    VitalDisplayUpdateTask(MainView mainView, MeasureType rateType, int value) {
        this.mainView = mainView;
        this.rateType = rateType;
        this.value = value;
    }

    @Override
    public void run() {
        if (rateType == MeasureType.HeartRate) {
            mainView.heartRateIndicator.reloadThresholds();
            mainView.heartRateIndicator.setCurrentValue(value);
            mainView.humanImageView.setImageResource(mainView.heartRateIndicator.getHuman().getIconRes());
            // A restart with start(false) leaves the indicator in the flipper; addView needs it out.
            mainView.flipper.removeView(mainView.heartRateIndicator);
            mainView.flipper.addView(mainView.heartRateIndicator);
            mainView.flipper.setVisibility(View.VISIBLE);
            mainView.heartRateIndicator.requestLayout();
            mainView.flipper.requestLayout();
        } else if (rateType == MeasureType.BreathRate) {
            // A profile age above 3 gives Adult: for example, 4 gives Adult and 3 gives Baby.
            mainView.breathRateIndicator.setHuman(FacionUtils.getActiveProfileAge() > 3 ? Human.Adult : Human.Baby);
            mainView.breathRateIndicator.setCurrentValue(value);
            mainView.humanImageView.setImageResource(mainView.breathRateIndicator.getHuman().getIconRes());
            // Removed first for the same reason as the heart-rate indicator, since addView needs
            // the view to have no parent.
            mainView.flipper.removeView(mainView.breathRateIndicator);
            mainView.flipper.addView(mainView.breathRateIndicator);
            mainView.flipper.setVisibility(View.VISIBLE);
            mainView.breathRateIndicator.requestLayout();
            mainView.flipper.requestLayout();
        } else {
            assert false;
        }
        mainView.humanImageView.setVisibility(View.VISIBLE);

        // The face overlay text is refreshed after the indicators change, because shouldShowText
        // may depend on them.
        mainView.faceRectView.setShowText(mainView.shouldShowText());

        // Read once into a local because LatchAwaitTask nulls the field; when it is null, no latch
        // was created and nothing waits.
        CountDownLatch latch = mainView.stopLatch;
        if (latch != null) {
            latch.countDown();
        }
    }
}
