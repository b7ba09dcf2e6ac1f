/*
 * Handles the result of an account-manager login request made for a sync mode. It first clears the
 * syncing flag and hands the progress and login dialog dismissal to the UI thread. It then either
 * launches the intent the authenticator returned for user input, or stores the returned auth token
 * and starts the sync. A bundle with neither key, or any exception, ends in a login-failed toast.
 */
package com.solnofen.facion.gui.charting;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.R;

class LoginResultCallback implements AccountManagerCallback<Bundle> {
    LoginResultCallback(HistoryFragmentActivity activity, SyncMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        activity.syncing = false;
        activity.runOnUiThread(new DismissLoginProgressRunnable(this));
        try {
            final Bundle bundle = future.getResult();
            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                final Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                // removing Intent.FLAG_ACTIVITY_NEW_TASK from the returned intent
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                // With that flag set, startActivityForResult delivers a cancelled result at once
                // instead of waiting for the launched screen to finish.
                activity.startActivityForResult(intent, 0);
                return;
            }
            else {
                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    activity.setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    activity.startSyncIfRequested(mode);
                    return;
                }
            }
        }
        catch (Exception e) {
            Log.e("HistoryFragmentActivity", e.getMessage(), e);
        }
        FacionUtils.showToastById(R.string.toast_login_failed);
    }

    final HistoryFragmentActivity activity;
    final SyncMode mode;
}
