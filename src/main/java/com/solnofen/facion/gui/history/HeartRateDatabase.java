package com.solnofen.facion.gui.history;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.FacionUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for the read-only heart rate table database, copied from assets on first use. onCreate
 * and onUpgrade are empty because the schema comes from the copied file.
 */
public class HeartRateDatabase extends SQLiteOpenHelper {

	private static HeartRateDatabase instance = null;

	private static String DB_PATH = "/data/data/com.solnofen.facion.gui/databases/";

	private static String DB_NAME = "heartRateChart.db";

	private SQLiteDatabase database;// your database

	private final Context context;

	public HeartRateDatabase(Context context) {

		super(context, DB_NAME, null, 1);
		this.context = context;
		// The asset is copied while the helper is being built, so the file exists once the
		// constructor returns. Queries still need openDatabase or open first.
		prepareDatabase();
	}

	/**
	 * Builds the shared instance on the first call using the application context, so it holds no
	 * activity.
	 */
	public static HeartRateDatabase getInstance() {
		// if the object is not present in memory, new object is created
		if (instance == null) instance = new HeartRateDatabase(FacionApplication.getInstance());

		return instance;
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;

		try
		{
			String databasePath = context.getDatabasePath(DB_NAME).getPath();
			checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e)
		{
			Log.d("DbError", "Database not found!");
		}

		if (checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copy the database from the local folder to the internal folder, called
	 * the first time the application is opened.
	 *
	 * @throws IOException
	 */
	private void copyDatabase() throws IOException {

		InputStream externalDbStream = context.getAssets().open(DB_NAME);

		String outFileName = context.getDatabasePath(DB_NAME).getPath();

		OutputStream localDbStream = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = externalDbStream.read(buffer)) > 0)
		{
			localDbStream.write(buffer, 0, bytesRead);
		}

		localDbStream.flush();
		localDbStream.close();
		externalDbStream.close();
	}

	public void onCreate(SQLiteDatabase database) {
	}

	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public void prepareDatabase() {

		boolean dbExist = databaseExists();
		if (!dbExist)
		{
			getReadableDatabase();
			try
			{
				this.copyDatabase();
			}
			catch (IOException e)
			{
				throw new Error("Error copying database");
			}
		}
	}

	public void openDatabase() {

		database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).toString(), null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public synchronized void close() {

		if (database != null) database.close();
		super.close();
	}

	/**
	 * Opens the same read-only handle as openDatabase and passes any SQLException on unchanged.
	 */
	public void open() {

		try
		{
			openDatabase();
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Returns eight bounds for the active profile, in pairs of min and max: Excellent, Good,
	 * Normal, Poor. If no row matches, all eight stay 0.
	 */
	public int[] getHeartRateRanges() {

		int age = FacionUtils.getActiveProfileAge();
		int gender = FacionUtils.getActiveProfileGender();

		String selectQuery = "select * from heartRateRanges where Gender = ? and ( Age_Max >= ? and Age_Min <= ? )";

		int[] ranges = new int[8];

		// Gender is sent as a number string. Age is bound twice, and both bounds are inclusive, so
		// age 30 matches a row with Age_Min 30.
		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{String.valueOf(gender), String.valueOf(age), String.valueOf(age)});

		if (cursor.moveToFirst())
		{
			ranges[0] = cursor.getInt(cursor.getColumnIndex("Excellent_Min"));
			ranges[1] = cursor.getInt(cursor.getColumnIndex("Excellent_Max"));
			ranges[2] = cursor.getInt(cursor.getColumnIndex("Good_Min"));
			ranges[3] = cursor.getInt(cursor.getColumnIndex("Good_Max"));
			ranges[4] = cursor.getInt(cursor.getColumnIndex("Normal_Min"));
			ranges[5] = cursor.getInt(cursor.getColumnIndex("Normal_Max"));
			ranges[6] = cursor.getInt(cursor.getColumnIndex("Poor_Min"));
			ranges[7] = cursor.getInt(cursor.getColumnIndex("Poor_Max"));
		}
		cursor.close();

		return ranges;
	}

}
