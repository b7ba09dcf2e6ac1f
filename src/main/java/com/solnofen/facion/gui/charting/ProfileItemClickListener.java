/*
 * Makes the tapped profile in a dialog list the active one: its timestamp, name, age and gender go
 * into FacionUtils, the dialog closes, and the activity refreshes its sync views and fragments.
 */
package com.solnofen.facion.gui.charting;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.history.Profile;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {
    ProfileItemClickListener(HistoryFragmentActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Items in this list must be Profile objects, or the cast throws.
        final Profile profile = (Profile) parent.getItemAtPosition(position);
        FacionUtils.setActiveProfileTimestamp(profile.timestamp);
        FacionUtils.setActiveProfileName(profile.name);
        // age is copied as the profile holds it, with no range check here.
        FacionUtils.setActiveProfileAge(profile.age);
        // Gender is stored as its enum ordinal, so reordering the enum changes what stored values
        // mean.
        FacionUtils.setActiveProfileGender(profile.gender.ordinal());
        // The dialog passed at construction closes as soon as the choice is stored.
        dialog.dismiss();
        // Views and fragments refresh only after every profile field is set.
        activity.updateSyncViews();
        activity.resetFragments();
    }

    final HistoryFragmentActivity activity;
    final Dialog dialog;

}
