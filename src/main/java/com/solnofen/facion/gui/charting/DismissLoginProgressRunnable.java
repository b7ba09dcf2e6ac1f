/*
 * UI-thread step for LoginResultCallback that hides the activity's progress indicator and
 * dismisses its login dialog.
 */
package com.solnofen.facion.gui.charting;

class DismissLoginProgressRunnable implements Runnable {
    DismissLoginProgressRunnable(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setProgressVisible(false);
        callback.activity.loginDialog.dismiss();
    }

    final LoginResultCallback callback;
}
