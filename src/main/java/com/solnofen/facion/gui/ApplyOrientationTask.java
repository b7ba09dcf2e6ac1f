package com.solnofen.facion.gui;

class ApplyOrientationTask implements Runnable {

    final MainView view;
    final int orientation;

    ApplyOrientationTask(MainView view, int orientation) {
        this.view = view;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        // Passes the stored orientation and the view's activity to the shared recorder when run.
        GoogleFitRecorder.getInstance().insertHeartRate(view.activity, orientation);
    }

}
