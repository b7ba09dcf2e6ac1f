/*
 * Reads the profile dialog's fields, stores a Profile under the active profile timestamp, confirms
 * with a toast and sets "configureProfile", so ProfileDialog stops opening.
 */
package com.solnofen.facion.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;

final class ProfileSaveListener
    implements DialogInterface.OnClickListener
{
	 final EditText nameView,ageView;
	   final Spinner genderSpinner;
	   final Context context;

	   ProfileSaveListener(final EditText nameView,final EditText ageView, final Spinner genderSpinner, final Context context)
	   {
	       this.nameView = nameView;
	       this.ageView = ageView;
	       this.genderSpinner = genderSpinner;
	       this.context = context;
	   }

	   @Override
	   public void onClick(DialogInterface dialog, int which)
	   {
	       // An empty or non-numeric age saves nothing and asks for an age; the dialog closes and
	       // shows again at the next start. Any selection other than the male label becomes FEMALE.
	       int age;
	       try
	       {
	           // Whitespace is trimmed first, so " 42 " parses as 42.
	           age = Integer.parseInt(ageView.getText().toString().trim());
	       }
	       catch(NumberFormatException e)
	       {
	           FacionUtils.showToast(context.getString(R.string.age_required));
	           return;
	       }
	       // The name is trimmed and may be empty. Gender is chosen by comparing the selected
	       // label text, not its position.
	       Profile profile = Profile.create(FacionUtils.getActiveProfileTimestamp(), nameView.getText().toString().trim(), age, genderSpinner.getSelectedItem().equals(context.getResources().getString(R.string.male)) ? Gender.MALE : Gender.FEMALE);
	       // The profile is saved before the preference is set, so if saving throws, the flag
	       // stays false and the dialog shows again.
	       HistoryDatabase.getInstance().saveProfile(profile);
	       // The toast shows the saved name; an empty name gives a toast without one.
	       FacionUtils.showToast(context.getString(R.string.profile_saved, new Object[] {
	    		   profile.name
	       }));
	       // Only a successful parse and save reach this point, so a rejected age leaves the flag
	       // false.
	       FacionApplication.getInstance().getPreferences().setBoolean("configureProfile", Boolean.valueOf(true));
	       dialog.dismiss();
	   }
	
}
