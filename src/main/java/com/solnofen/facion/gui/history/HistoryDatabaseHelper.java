/*
 * Creates and migrates the app's SQLite history store, which holds profiles, each profile's heart
 * and breath readings, and logs of profile and reading operations. A fresh install goes through
 * onCreate, which builds the version 4 schema directly and seeds one default profile. An older
 * install goes through onUpgrade, which runs every step at or above its old version, in order.
 * Enum ordinals are stored as plain integers, so reordering Gender, OperationType or VitalType
 * changes what existing rows mean.
 */
package com.solnofen.facion.gui.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.FacionUtils;
import com.solnofen.facion.gui.R;

public class HistoryDatabaseHelper extends SQLiteOpenHelper {

	public HistoryDatabaseHelper(Context context) {
		// the database name is "histories.db" and version 4
		super(context, "histories.db", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// The history tables link to a profile through this timestamp column rather than through
		// profile_id.
		db.execSQL("create table profiles(profile_id integer primary key autoincrement, timestamp integer not null, profile_name text not null, age integer not null, gender integer not null);");
		db.execSQL("create table profile_operation(id integer primary key autoincrement, timestamp integer not null, operation integer not null);");

		// Each reading stores its owner's timestamp in fk_timestamp, and the key is declared ON
		// DELETE CASCADE, so deleting that profile can remove its readings.
		db.execSQL("create table histories(id integer primary key autoincrement, timestamp integer not null, heartbeat integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);");
		db.execSQL("create table histories_breath_rate(id integer primary key autoincrement, timestamp integer not null, breath_rate integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);");


		// logging history action to the database
		db.execSQL("create table history_operation(id integer primary key autoincrement, timestamp integer not null, operation integer not null, vital_type integer not null);");

		// initialise default profile
		long timestamp = System.currentTimeMillis();

		// Seeds a default profile with age 18 and gender 0 (the ordinal of Gender.MALE), named
		// from FacionUtils; one timestamp ties it to its log row and to the active-profile
		// setting.
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("profile_name", FacionUtils.getActiveProfileName());
		values.put("age", 18);
		values.put("gender", Gender.MALE.ordinal());

		db.insert("profiles", null, values);

		// Logs the profile's creation as operation 1, which is the ordinal of
		// OPERATION_TYPE_INSERT.
		values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("operation", OperationType.OPERATION_TYPE_INSERT.ordinal());

		db.insert("profile_operation", null, values);

		FacionUtils.setActiveProfileTimestamp(timestamp);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative rather than exclusive: from version 1 all three run, from
		// version 2 the last two run, and from version 3 only the last one runs.
		if (oldVersion <= 1)
		{
			// database version 1 to 2 changes
			db.execSQL("create table histories_breath_rate(id integer primary key autoincrement, timestamp integer not null, breath_rate integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(profile_id) ON DELETE CASCADE);");
		}

		// Creates the reading log and backfills it with one insert entry for each existing
		// reading, reusing that reading's timestamp.
		if (oldVersion <= 2)
		{
			// database version 3 changes
			db.execSQL("create table history_operation(id integer primary key autoincrement, timestamp integer not null, operation integer not null, vital_type integer not null);");

			// execute insert
			String insertQuery =
					"SELECT " + OperationType.OPERATION_TYPE_INSERT.ordinal() + " AS operation, timestamp, " + VitalType.VITAL_TYPE_HEART.ordinal() + " AS vital_type FROM histories";

			// INSERT ... SELECT copies every histories row as operation 1 and vital_type 1
			// (VITAL_TYPE_HEART); breath rows below get vital_type 0 (VITAL_TYPE_BREATH).
			db.execSQL("INSERT INTO history_operation ( operation, timestamp, vital_type ) " + insertQuery);

			insertQuery = "SELECT " + OperationType.OPERATION_TYPE_INSERT.ordinal() + " AS operation, timestamp, " + VitalType.VITAL_TYPE_BREATH.ordinal() + " AS vital_type FROM histories_breath_rate";

			db.execSQL("INSERT INTO history_operation ( operation, timestamp, vital_type ) " + insertQuery);
		}

		// Adds profiles and moves every existing reading under one new default profile; SQLite's
		// ALTER TABLE cannot change a foreign key, so both reading tables are rebuilt.
		if (oldVersion <= 3)
		{
			// database version 4 changes

			// create tables
			db.execSQL("create table profiles(profile_id integer primary key autoincrement, timestamp integer not null, profile_name text not null, age integer not null, gender integer not null);");
			db.execSQL("create table profile_operation(id integer primary key autoincrement, timestamp integer not null, operation integer not null);");

			// initialise default profile
			long timestamp = System.currentTimeMillis();

			// Unlike onCreate, this path takes the default name from the default_profile_name
			// string resource.
			ContentValues values = new ContentValues();
			values.put("timestamp", timestamp);
			values.put("profile_name", FacionApplication.getInstance().getString(R.string.default_profile_name));
			values.put("age", 18);
			values.put("gender", Gender.MALE.ordinal());

			db.insert("profiles", null, values);

			values = new ContentValues();
			values.put("timestamp", timestamp);
			values.put("operation", OperationType.OPERATION_TYPE_INSERT.ordinal());

			db.insert("profile_operation", null, values);

			// rename old tables
			db.execSQL("alter table histories rename to histories_tmp");
			// Renaming first keeps the old rows readable while new tables with the
			// profiles(timestamp) key take over the original names.
			db.execSQL("alter table histories_breath_rate rename to histories_breath_rate_tmp");

			// create new histories tables
			db.execSQL("create table histories(id integer primary key autoincrement, timestamp integer not null, heartbeat integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);");
			db.execSQL("create table histories_breath_rate(id integer primary key autoincrement, timestamp integer not null, breath_rate integer not null, human integer not null, fk_timestamp integer not null, foreign key(fk_timestamp) references profiles(timestamp) ON DELETE CASCADE);");

			// move histories from old tables to new tables
			String insertQuery = "SELECT timestamp, heartbeat, human, " + timestamp + " as fk_timestamp from histories_tmp";
			// The timestamp is concatenated in as a constant, so every migrated reading points at
			// the default profile inserted just above.
			db.execSQL("insert into histories ( timestamp, heartbeat, human, fk_timestamp ) " + insertQuery);

			insertQuery = "SELECT timestamp, breath_rate, human, " + timestamp + " as fk_timestamp from histories_breath_rate_tmp";
			db.execSQL("insert into histories_breath_rate ( timestamp, breath_rate, human, fk_timestamp ) " + insertQuery);

			// drop old tables
			db.execSQL("DROP TABLE histories_tmp");
			db.execSQL("DROP TABLE histories_breath_rate_tmp");

			FacionUtils.setActiveProfileTimestamp(timestamp);
		}
	}

}
