/*
 * Captures one heart-rate reading together with its MainView, so the write to GoogleFitRecorder
 * can be handed off and carried out later by whatever runs this Runnable.
 */
package com.solnofen.facion.gui;

class InsertHeartRateTask implements Runnable {

    final MainView view;
    final int heartRate;

    InsertHeartRateTask(MainView view, int heartRate) {
        this.view = view;
        this.heartRate = heartRate;
    }

    @Override
    public void run() {
        // Passes the stored heart rate and the view's activity to the shared recorder when run.
        GoogleFitRecorder.getInstance().insertHeartRate(view.activity, heartRate);
    }

}
