/*
 * Runnable that shows the fragment's resize button unless the adapter's last row is the last
 * visible list position; unlike ScrollButtonRunnable it ignores chart visibility.
 */
package com.solnofen.facion.gui.charting;

import android.view.View;

class ScrollButtonAnimRunnable implements Runnable {

    final ScrollAnimationListener listener;

    ScrollButtonAnimRunnable(ScrollAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.adapter.getCount() - 1 != listener.fragment.listView
                .getLastVisiblePosition())
            listener.fragment.resizeButton.setVisibility(View.VISIBLE);
        else
            listener.fragment.resizeButton.setVisibility(View.GONE);
    }
}
