/*
 * Dialog click handler that, whatever item or button is pressed, asks the activity to fetch an
 * auth token for the account and sync mode fixed at construction.
 */
package com.solnofen.facion.gui.charting;

import android.accounts.Account;
import android.content.DialogInterface;

class AccountSelectListener implements DialogInterface.OnClickListener {
    AccountSelectListener(HistoryFragmentActivity activity, Account account, SyncMode mode) {
        this.activity = activity;
        this.account = account;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.fetchAuthToken(account, mode);
    }

    final HistoryFragmentActivity activity;
    final Account account;
    final SyncMode mode;
}
