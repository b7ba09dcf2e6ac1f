/*
 * Watches accelerometer readings and asks MainView to show a hold-steady tip when the device moves
 * while the result flipper is hidden. Three MainView fields hold the filter state: accelY is the
 * current magnitude, accelZ the previous one, and accelX a decaying sum of changes.
 */
package com.solnofen.facion.gui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;

class AccelerometerListener implements SensorEventListener {
    final MainView mainView;

    AccelerometerListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            mainView.accelZ = mainView.accelY;
            mainView.accelY = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mainView.accelY - mainView.accelZ;
            // Each step keeps 90% of the old value, so a still device decays toward 0, while a
            // jump of 0.6 from 0 crosses 0.5 at once.
            mainView.accelX = mainView.accelX * 0.9f + delta; // perform low-cut filter
            if (Math.abs(mainView.accelX) > 0.5 && !(mainView.flipper.getVisibility() == View.VISIBLE)){
                mainView.showHoldSteadyTip();
            }
        }
    }
}
