package com.solnofen.facion.algo;

import android.view.Gravity;
import android.widget.Toast;

import com.solnofen.facion.gui.R;

/**
 * Posted to the UI thread to show the measurement tip, centred vertically. It uses the owner's
 * context for resources.
 */
class MeasurementTipToast implements Runnable {

    final MeasurementTracker owner;

    /**
     * Creates a task that shows the measurement tip as a Toast notification.
     *
     * @param owner The owning MeasurementTracker instance.
     */
    MeasurementTipToast(MeasurementTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(owner.context,
                                 owner.context.getResources().getString(R.string.toast_measurement_tip),
                                 Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
}
