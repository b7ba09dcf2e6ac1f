package com.solnofen.facion.gui.charting;

import android.view.View;

/**
 * After the chart is expanded again, hides the resize button when the last reading is already on
 * screen, and shows it otherwise.
 */
class ResizeButtonAnimationRunnable implements Runnable {
    final ResizeAnimationListener listener;
    
    ResizeButtonAnimationRunnable(ResizeAnimationListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
           // For example, with 8 readings and position 7 visible, nothing is left to scroll to.
           if (listener.fragment.adapter.getCount() - 1 == listener.fragment.listView.getLastVisiblePosition()) {
               listener.fragment.resizeButton.setVisibility(View.GONE);
           } else {
               listener.fragment.resizeButton.setVisibility(View.VISIBLE);
           }
       }
}
