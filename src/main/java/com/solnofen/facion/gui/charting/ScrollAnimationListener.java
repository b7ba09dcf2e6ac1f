/*
 * Animation listener that, when the animation ends, shows the fragment's bottom group and then
 * posts the resize-button check.
 */
package com.solnofen.facion.gui.charting;

import android.view.animation.Animation;
import android.widget.LinearLayout;

class ScrollAnimationListener implements Animation.AnimationListener {
    final HeartRateHistoryFragment fragment;

    ScrollAnimationListener(HeartRateHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.bottomGroup.setVisibility(LinearLayout.VISIBLE);
        // Posting defers the check to a later turn of the UI thread instead of running it inside
        // the animation callback.
        fragment.listView.post(new ScrollButtonAnimRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // dummy
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // dummy
    }
}
