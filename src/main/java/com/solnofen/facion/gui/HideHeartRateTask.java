/*
 * Runnable that stops the parent listener's view processing, then restarts it with start(true).
 */
package com.solnofen.facion.gui;

class HideHeartRateTask implements Runnable {
    private final MainViewEventListener parent;

    HideHeartRateTask(MainViewEventListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.view.stopProcessing();
        parent.view.start(true);
    }
}
