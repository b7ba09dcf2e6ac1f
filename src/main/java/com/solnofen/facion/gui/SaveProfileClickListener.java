/*
 * Forwards a click on the save control to the profile activity's saveProfile, which is the only
 * work this listener does.
 */
package com.solnofen.facion.gui;

import android.view.View;

class SaveProfileClickListener implements View.OnClickListener
{
    final NewProfileFragmentActivity activity;

    SaveProfileClickListener(NewProfileFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A click saves the profile directly, with no validation call here.
        activity.saveProfile();
    }
}
