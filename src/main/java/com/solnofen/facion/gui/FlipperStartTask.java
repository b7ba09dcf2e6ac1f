/*
 * Starts the result flipper cycling, but only when it holds two or more views.
 */
package com.solnofen.facion.gui;

class FlipperStartTask implements Runnable {
    final LatchAwaitTask task;

    FlipperStartTask(LatchAwaitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.mainView.flipper.getChildCount() > 1) {
            task.mainView.flipper.startFlipping();
        }
    }
}
