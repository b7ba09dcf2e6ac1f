/*
 * Builds a profile dialog in code and shows it while the "configureProfile" preference is still
 * false. The dialog has name, age and gender fields. They are prefilled from the profile stored
 * under the active profile timestamp. The neutral button hands the three widgets to
 * ProfileSaveListener, which saves the profile and sets the preference, so after a successful save
 * the dialog no longer appears.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;

public class ProfileDialog
{

    public static void showProfileDialogIfNeeded(Context context)
    {
        // The preference getter defaults to false, so the dialog shows until a save sets the flag.
        boolean isConfigured = FacionApplication.getInstance().getPreferences().getBoolean("configureProfile");
        if(!isConfigured)
            showProfileDialog(context);
    }

    private static void showProfileDialog(final Context context)
    {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_profile_dialog_title));
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the spacing does not scale with screen density.
        linearlayout.setPadding(20, 10, 20, 10);
        TextView titleView = new TextView(context);
        // Each label is a localized string with " :" appended.
        titleView.setText((new StringBuilder()).append(context.getResources().getString(R.string.new_profile_fragment_name)).append(" :").toString());
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        linearlayout.addView(titleView);
        final EditText nameView = new EditText(context);
        nameView.setInputType(InputType.TYPE_CLASS_TEXT);
        linearlayout.addView(nameView);
        // The titleView variable is reused for each label. The earlier TextView stays on screen
        // because the layout already holds it.
        titleView = new TextView(context);
        titleView.setText((new StringBuilder()).append(context.getResources().getString(R.string.new_profile_fragment_age)).append(" :").toString());
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        linearlayout.addView(titleView);
        final EditText ageView = new EditText(context);
        ageView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only, at most two characters, so ages 0 to 99 can be entered. The filter also
        // applies to setText below, so a stored age over 99 is shown cut to two digits.
        ageView.setFilters(new InputFilter[] {
            new android.text.InputFilter.LengthFilter(2)
        });
        linearlayout.addView(ageView);
        titleView = new TextView(context);
        titleView.setText((new StringBuilder()).append(context.getResources().getString(R.string.new_profile_fragment_gender)).append(" :").toString());
        titleView.setTextSize(20F);
        titleView.setTypeface(null, Typeface.BOLD);
        linearlayout.addView(titleView);
        final Spinner genderSpinner = new Spinner(context);
        // Index 0 is the male label and index 1 the female label. setSelection below uses the
        // gender's ordinal as the index, and ProfileSaveListener compares against the male label,
        // so Gender's constant order must match this array.
        String gender[] = {
            context.getResources().getString(R.string.male), context.getResources().getString(R.string.female)
        };
        android.widget.ArrayAdapter adapter = new android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_item, gender);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        linearlayout.addView(genderSpinner);
        alertDialogBuilder.setView(linearlayout);
        // The listener reads the widgets only when the button is pressed, so the prefilled values
        // below are what it sees unless the user edits them.
        alertDialogBuilder.setNeutralButton(context.getResources().getString(R.string.confirm_profile_dialog_btn), new ProfileSaveListener(nameView,ageView,genderSpinner, context));
        // With no stored profile, the fields start empty and the spinner shows its first entry,
        // male.
        Profile profile = HistoryDatabase.getInstance().getProfile(FacionUtils.getActiveProfileTimestamp());
        if(profile != null)
        {
            nameView.setText(profile.name);
            ageView.setText(String.valueOf(profile.age));
            genderSpinner.setSelection(profile.gender.ordinal());
        }
        // show() creates and displays the dialog in one call; no reference is kept.
        alertDialogBuilder.show();
    }

}
