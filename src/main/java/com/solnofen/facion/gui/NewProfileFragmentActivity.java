/*
 * Form for creating a new profile or editing the active one, chosen by a boolean intent extra.
 * onCreate wires up the name, age and gender fields and, when editing, fills them from the stored
 * active profile. onCreateOptionsMenu installs a save button as the first menu item's action view
 * and keeps the menu, which validateInput needs in order to enable or disable that button.
 * saveProfile builds a Profile keyed by a timestamp, stores it and closes the screen.
 */
package com.solnofen.facion.gui;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solnofen.facion.gui.history.Gender;
import com.solnofen.facion.gui.history.HistoryDatabase;
import com.solnofen.facion.gui.history.Profile;

import java.lang.reflect.Field;

public class NewProfileFragmentActivity extends SherlockFragmentActivity {
	private EditText nameEditText, ageEditText;
	private Spinner genderSpinner;
	private boolean isExistingProfile;
	private Menu menu = null;
	private TextWatcher createNameWatcher() {
		return new ValidationTextWatcher(this);
	}

	private AdapterView.OnItemSelectedListener createGenderListener() {
		return new ValidationItemSelectedListener(this);
	}
	
	/**
	 * Both fields must contain non-blank text. The result also toggles the save button, so this
	 * must not run before onCreateOptionsMenu has set menu.
	 */
	final boolean validateInput() {
		if(this.nameEditText.getText().toString().trim().length() > 0 &&
				this.ageEditText.getText().toString().trim().length() > 0) {
			this.menu.getItem(0).getActionView().setEnabled(true);
			return true;
		} else {
			this.menu.getItem(0).getActionView().setEnabled(false);
			return false;
		}
	}
	
	/**
	 * An edit reuses the active profile's timestamp, so the save replaces that profile; a new
	 * profile is keyed by the current time.
	 */
	final void saveProfile() {
		long timestamp = 0;
		if(isExistingProfile) {
			timestamp = FacionUtils.getActiveProfileTimestamp();
		} else {
			timestamp = System.currentTimeMillis();
		}
		String name = nameEditText.getText().toString().trim();
		// Integer.parseInt throws NumberFormatException for non-numeric text, and this method does
		// not catch it.
		int age = Integer.parseInt(ageEditText.getText().toString().trim());
		if(age < 1 || age > 100) {
			FacionUtils.showToast(getString(R.string.age_required));
			ageEditText.requestFocus();
			return;
		}
		// Any spinner item other than the male string becomes FEMALE.
		Profile p = Profile.create(timestamp, name, age, (genderSpinner.getSelectedItem().equals(getString(R.string.male)) ? Gender.MALE : Gender.FEMALE));
		HistoryDatabase.getInstance().saveProfile(p);
		FacionUtils.showToast(getString(R.string.profile_saved, p.name));
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		//Force the overflow menu even on devices with a hardware menu key
		try {
			// Sets the framework's private permanent-menu-key flag by reflection. Any failure is
			// swallowed and the default behavior stays.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch(Exception e) {}
		setContentView(R.layout.new_profile_fragment);
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	isExistingProfile = extras.getBoolean("com.solnofen.facion.gui.database.isExistingProfile");
        }
        ActionBar ab = getSupportActionBar();
        if(isExistingProfile) {
        	ab.setTitle(R.string.menu_edit_current_profile);
        } else {
        	ab.setTitle(R.string.menu_new_profile);
        }
        ab.setDisplayHomeAsUpEnabled(true);
        this.nameEditText = (EditText)findViewById(R.id.nameEditText);
		this.ageEditText = (EditText)findViewById(R.id.ageEditText);
		this.genderSpinner = (Spinner)findViewById(R.id.genderSpinner);
		if(isExistingProfile) {
			Profile p = HistoryDatabase.getInstance().getProfile(FacionUtils.getActiveProfileTimestamp());
			if(p != null) {
				nameEditText.setText(p.name);
				ageEditText.setText(String.valueOf(p.age));
				// The spinner is selected by the enum ordinal, so the spinner entries must follow
				// the Gender declaration order.
				genderSpinner.setSelection(p.gender.ordinal());
			}
		}
		nameEditText.addTextChangedListener(this.createNameWatcher());
		// Both text fields share the same kind of watcher.
		ageEditText.addTextChangedListener(this.createNameWatcher());
		genderSpinner.setOnItemSelectedListener(this.createGenderListener());
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.new_profile, menu);
		Button b = (Button)menu.findItem(R.id.menu_save).getActionView();
		b.setBackgroundResource(R.drawable.menuitem_savebutton_selector);
		b.setText(R.string.menu_save);
		b.setOnClickListener(new SaveProfileClickListener(this));
		this.menu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up/home item closes the screen, yet every item is reported as handled.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
