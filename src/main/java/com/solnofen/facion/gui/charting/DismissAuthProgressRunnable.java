/*
 * UI-thread step for AuthTokenCallback that hides the activity's progress indicator and dismisses
 * its login dialog.
 */
package com.solnofen.facion.gui.charting;

class DismissAuthProgressRunnable implements Runnable {
    DismissAuthProgressRunnable(AuthTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setProgressVisible(false);
        callback.activity.loginDialog.dismiss();
    }

    final AuthTokenCallback callback;
}
