/*
 * Receives the result of an account-manager auth token request made for a sync mode. It first
 * clears the activity's syncing flag and hands the progress and login dialog dismissal to the UI
 * thread. It then reads the account name and token from the result bundle and starts the sync if
 * one was requested. Any of the three caught exceptions falls through to a login-failed toast; a
 * cancelled request is simply not logged.
 */
package com.solnofen.facion.gui.charting;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.util.Log;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.R;

import java.io.IOException;

class AuthTokenCallback implements AccountManagerCallback<Bundle> {
    AuthTokenCallback(HistoryFragmentActivity activity, SyncMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        activity.syncing = false;
        activity.runOnUiThread(new DismissAuthProgressRunnable(this));
        try {
            final Bundle bundle = future.getResult();
            activity.setAccountName(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
            activity.setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
            activity.startSyncIfRequested(mode);
            // Returning here skips the failure toast below, which every caught exception reaches.
            return;
        }
        catch (OperationCanceledException e) {
        }
        catch (AuthenticatorException e) {
            Log.e("HistoryFragmentActivity", e.getMessage(), e);
        }
        catch (IOException e) {
            Log.e("HistoryFragmentActivity", e.getMessage(), e);
        }
        FacionUtils.showToastById(R.string.toast_login_failed);
    }

    final HistoryFragmentActivity activity;
    final SyncMode mode;
}
