/*
 * Carries a message to the main looper and shows it there as a long toast, centred vertically,
 * like the direct path in FacionUtils.showToast.
 */
package com.solnofen.facion.gui;

import android.view.Gravity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final String message;

    ToastRunnable(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(FacionApplication.getInstance(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
}
