/*
 * Revalidates the new-profile form whenever an AdapterView's selected item changes, logging each
 * refresh under the tag XY first.
 */
package com.solnofen.facion.gui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ValidationItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    final NewProfileFragmentActivity activity;

    ValidationItemSelectedListener(NewProfileFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id)
    {
        // Info-level log on every selection, written before validation runs.
        Log.i("XY", "Refresh");
        // Any selection change revalidates the form. Clearing the selection does nothing.
        activity.validateInput();
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
}
