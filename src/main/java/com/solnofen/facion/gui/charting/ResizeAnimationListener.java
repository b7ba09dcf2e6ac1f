package com.solnofen.facion.gui.charting;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends the expand animation in toggleControls by showing the bottom group and deciding whether the
 * resize button stays visible.
 */
class ResizeAnimationListener implements Animation.AnimationListener {
    final BreathRateHistoryFragment fragment;
    
    ResizeAnimationListener(BreathRateHistoryFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.bottomGroup.setVisibility(View.VISIBLE);
        // Posted so the check sees list positions after the restored bottom group has been laid
        // out.
        fragment.listView.post(new ResizeButtonAnimationRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
